package de.garvovio.zkasecurity;

import java.security.interfaces.RSAPublicKey;

/**
 * A005 order signature: RSA PKCS#1 v1.5 over the SHA-256 digest of the order data; key digest
 * SHA-256.
 */
public class A005PublicKey {

	public static byte[] getHash(RSAPublicKey key) {
		return DirectSecurity.getKeyDigest("SHA-256", key);
	}
}
