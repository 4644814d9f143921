package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.orders.HPDResponseOrderData;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;
import de.garvovio.ebics.schema.types.EncryptionVersion;

import java.net.URL;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

/** Bank view from client-side */
public interface EbicsBank
{
	/**
	 * Endpoint the EBICS requests are sent to.
	 */
	URL getURL();
	/**
	 * Digest and key lookups take the version wanted. EbicsBankImpl returns null when it differs
	 * from the stored one.
	 */
	byte[] getEncrDigest(EncryptionVersion version);
	byte[] getAuthDigest(AuthenticationVersion version);
	RSAPublicKey getEncrKey(EncryptionVersion version);
	RSAPublicKey getAuthKey(AuthenticationVersion version);

	/** Retrieve the host ID how it stands in client-side cache */
	String getHostId();

	/** Set the bank keys like they came transmitted from the
	 *  host, if they match the known digest */
	void setBankKeys(
		EncryptionPubKeyInfo encrKeyInfo, byte[] encrDigest,
		AuthenticationPubKeyInfo authKeyInfo, byte[] authDigest)
		throws DifferingKeyDigestException, SecurityException;

	/**
	 * Stores the bank parameters together with the time they were fetched.
	 */
	void setBankParameters(Date timestamp, HPDResponseOrderData bankParameters);

	Date getTimestampBankParameters();
	HPDResponseOrderData getBankParameters();
}
