/*
 * Supplies an already computed signature as an EbicsBusinessUser, together with the partner, user
 * and signature version it belongs to.
 */
package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.schema.types.UserID;

import java.util.Date;

public class UserSignature implements EbicsBusinessUser {
	private PartnerID partner;
	private UserID user;
	private SignatureVersion version;
	private byte[] signature;

	public UserSignature(PartnerID partner, UserID user, SignatureVersion version, byte[] signature) {
		this.partner = partner;
		this.signature = signature;
		this.user = user;
		this.version = version;
	}

	public PartnerID getPartner() {
		return partner;
	}

	public String getPartnerID() {
		// Throws NullPointerException when constructed with a null partner; getUserID behaves the
		// same way for a null user.
		return partner.getValue();
	}

	public UserID getUser() {
		return user;
	}

	public String getUserID() {
		return user.getValue();
	}

	public SignatureVersion getVersion() {
		return version;
	}

	public SignatureVersion getSignatureVersion() {
		return getVersion();
	}

	public String getSecurityMedium() {
		return "0000";
	}

	public byte[] getSignature() {
		return signature;
	}

	/**
	 * Returns the stored signature unchanged, whatever digest, file name, date or order type is
	 * passed.
	 */
	public byte[] sign(byte[] digest, String filename, Date fileDate, String orderType) {
		return signature;
	}
}
