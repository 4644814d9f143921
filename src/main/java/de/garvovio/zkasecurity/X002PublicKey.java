package de.garvovio.zkasecurity;

import java.security.interfaces.RSAPublicKey;

/**
 * X002 authentication: RSA PKCS#1 v1.5 with SHA-256; key digest SHA-256.
 */
public class X002PublicKey {

	public static byte[] getHash(RSAPublicKey key) {
		return DirectSecurity.getKeyDigest("SHA-256", key);
	}
}
