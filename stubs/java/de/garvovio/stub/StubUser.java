/*
 * Stand-in for a real EBICS bank server, for the tests and the example only (not part of the
 * library). One customer user as the bank knows it: the keys it received with INI and HIA (or HSA,
 * H3K) and later key orders, and whether SPR locked it.
 */
package de.garvovio.stub;

import java.security.interfaces.RSAPublicKey;

public class StubUser {
	final String partnerId;
	final String userId;
	int signatureVersion;
	RSAPublicKey signatureKey;
	int authenticationVersion;
	RSAPublicKey authenticationKey;
	int encryptionVersion;
	RSAPublicKey encryptionKey;
	boolean locked;

	StubUser(String partnerId, String userId) {
		this.partnerId = partnerId;
		this.userId = userId;
	}

	public String getPartnerId() { return partnerId; }

	public String getUserId() { return userId; }

	/** 4, 5 or 6 (A004, A005, A006); 0 before INI */
	public int getSignatureVersion() { return signatureVersion; }

	public RSAPublicKey getSignatureKey() { return signatureKey; }

	/** 1 or 2 (X001, X002); 0 before HIA */
	public int getAuthenticationVersion() { return authenticationVersion; }

	public RSAPublicKey getAuthenticationKey() { return authenticationKey; }

	/** 1 or 2 (E001, E002); 0 before HIA */
	public int getEncryptionVersion() { return encryptionVersion; }

	public RSAPublicKey getEncryptionKey() { return encryptionKey; }

	public boolean isLocked() { return locked; }

	/** INI and HIA done and not locked: the user may send orders */
	public boolean isReady() {
		return signatureKey != null && authenticationKey != null && encryptionKey != null && !locked;
	}
}
