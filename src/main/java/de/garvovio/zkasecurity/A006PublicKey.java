package de.garvovio.zkasecurity;

import java.security.interfaces.RSAPublicKey;

/**
 * A006 order signature: RSASSA-PSS with SHA-256, MGF1 with SHA-256 and a 32-byte salt; key
 * digest SHA-256.
 */
public class A006PublicKey {

	public static byte[] getHash(RSAPublicKey key) {
		return DirectSecurity.getKeyDigest("SHA-256", key);
	}
}
