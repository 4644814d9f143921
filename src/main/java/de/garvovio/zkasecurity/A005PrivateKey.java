package de.garvovio.zkasecurity;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

/**
 * A005 order signature (RSA PKCS#1 v1.5 with SHA-256); the public side is {@link A005PublicKey}.
 */
public class A005PrivateKey {

	/** Signs the 32-byte SHA-256 digest of the order data (DigestInfo, PKCS#1 v1.5). */
	public static byte[] sign(RSAPrivateKey key, byte[] digest) {
		return DirectSecurity.signDigest(key, NISTObjectIdentifiers.id_sha256, digest);
	}
}
