/*
 * Holds one user's three RSA key pairs, each wrapped as an RSAPrivateKey, and picks the algorithm
 * for each operation by a version number. sign uses the signature version fixed at construction,
 * while authenticate and decrypt use the version the caller passes. EbicsSession calls
 * authenticate with the digest of each request's canonical SignedInfo, and decrypt with the
 * transaction key the bank sends. sign is reached through EbicsBusinessUser when an order is
 * signed. The partner supplies the partner ID, and the security medium is the same fixed value for
 * every instance.
 */
package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.zkasecurity.A004PrivateKey;
import de.garvovio.zkasecurity.A005PrivateKey;
import de.garvovio.zkasecurity.A006PrivateKey;
import de.garvovio.zkasecurity.E001PrivateKey;
import de.garvovio.zkasecurity.E002PrivateKey;
import de.garvovio.zkasecurity.RSAPrivateKey;
import de.garvovio.zkasecurity.X001PrivateKey;
import de.garvovio.zkasecurity.X002PrivateKey;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

/**
 * A user holding its own three key pairs: signature (A004, A005 or A006), authentication
 * (X001/X002) and encryption (E001/E002).
 */
public class EbicsUserImpl
	implements EbicsUser
{
	private final EbicsPartner partner;
	private final String userID;
	private final SignatureVersion signatureVersion;
	private final RSAPrivateKey signatureKey;
	private final RSAPrivateKey authenticationKey;
	private final RSAPrivateKey encryptionKey;
	/**
	 * EbicsSession puts this into request headers whenever no other security medium is given.
	 */
	private final String securityMedium = "0000";

	/** The key pairs are RSA key pairs, e.g. from the JCE's KeyPairGenerator */
	public EbicsUserImpl(EbicsPartner partner, String userID, SignatureVersion signatureVersion,
		KeyPair signatureKeys, KeyPair authenticationKeys, KeyPair encryptionKeys)
	{
		this.partner = partner;
		this.userID = userID;
		this.signatureVersion = signatureVersion;
		// Each pair is wrapped once here, so the private operations below and the public-key
		// getters work on the same object.
		this.signatureKey = new RSAPrivateKey(signatureKeys);
		this.authenticationKey = new RSAPrivateKey(authenticationKeys);
		this.encryptionKey = new RSAPrivateKey(encryptionKeys);
	}

	public EbicsPartner getPartner() { return partner; }

	public String getPartnerID() { return partner.getPartnerID(); }

	public String getUserID() { return userID; }

	public SignatureVersion getSignatureVersion() { return signatureVersion; }

	public String getSecurityMedium() { return securityMedium; }

	public RSAPublicKey getSignatureKey() { return signatureKey.getPublicKey(); }

	public RSAPublicKey getAuthenticationKey() { return authenticationKey.getPublicKey(); }

	public RSAPublicKey getEncryptionKey() { return encryptionKey.getPublicKey(); }

	/** The name, date and order type are not part of the signature value */
	public byte[] sign(byte[] digest, String filename, Date fileDate, String orderType)
	{
		// Version 4 picks A004 and 5 picks A005; any other number, such as 6, signs with A006.
		switch (signatureVersion.getVersion()) {
			case 4 : return A004PrivateKey.sign(signatureKey, digest);
			case 5 : return A005PrivateKey.sign(signatureKey, digest);
			default : return A006PrivateKey.sign(signatureKey, digest);
		}
	}

	public byte[] authenticate(AuthenticationVersion version, byte[] digest)
	{
		// Version 1 is X001; any other number, such as 2, signs with X002.
		if (version.getVersion() == 1)
			return X001PrivateKey.sign(authenticationKey, digest);
		return X002PrivateKey.sign(authenticationKey, digest);
	}

	public byte[] decrypt(EncryptionVersion version, byte[] transactionKey)
	{
		// Version 1 is E001, any other is E002; the plain key returned here is what
		// EbicsSession.decrypt turns into a SecretKeySpec.
		if (version.getVersion() == 1)
			return E001PrivateKey.decrypt(encryptionKey, transactionKey);
		return E002PrivateKey.decrypt(encryptionKey, transactionKey);
	}
}
