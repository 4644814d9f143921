package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.types.SignatureVersion;

import java.util.Date;

/** A signatory of orders, with or without keys of its own */
public interface EbicsBusinessUser
{
	String getUserID();
	String getPartnerID();
	SignatureVersion getSignatureVersion();
	String getSecurityMedium();

	/**
	 * Signs the digest of the order data (RIPEMD-160 for A004, SHA-256 otherwise) and returns the
	 * signature value. File name, file date and order type describe what is signed.
	 */
	byte[] sign(byte[] digest, String filename, Date fileDate, String orderType);
}
