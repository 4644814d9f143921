package de.garvovio.zkasecurity;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

/**
 * X002 authentication signature (RSA PKCS#1 v1.5 with SHA-256); the public side is {@link X002PublicKey}.
 */
public class X002PrivateKey {

	/** Signs the SHA-256 digest of the canonical SignedInfo (DigestInfo, PKCS#1 v1.5). */
	public static byte[] sign(RSAPrivateKey key, byte[] digest) {
		return DirectSecurity.signDigest(key, NISTObjectIdentifiers.id_sha256, digest);
	}
}
