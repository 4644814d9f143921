package de.garvovio.zkasecurity;

import java.security.interfaces.RSAPublicKey;

/**
 * X001 authentication: RSA PKCS#1 v1.5 with SHA-1; key digest SHA-1.
 */
public class X001PublicKey {

	public static byte[] getHash(RSAPublicKey key) {
		return DirectSecurity.getKeyDigest("SHA-1", key);
	}
}
