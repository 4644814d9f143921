package de.garvovio.zkasecurity;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;

/**
 * X001 authentication signature (RSA PKCS#1 v1.5 with SHA-1); the public side is {@link X001PublicKey}.
 */
public class X001PrivateKey {

	/** Signs the SHA-1 digest of the canonical SignedInfo (DigestInfo, PKCS#1 v1.5). */
	public static byte[] sign(RSAPrivateKey key, byte[] digest) {
		return DirectSecurity.signDigest(key, OIWObjectIdentifiers.idSHA1, digest);
	}
}
