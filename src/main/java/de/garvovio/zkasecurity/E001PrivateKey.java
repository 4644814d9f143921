package de.garvovio.zkasecurity;

import de.garvovio.crypto.BCBlockCipher;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * The receiver's side of E001, see {@link E001PublicKey}.
 */
public class E001PrivateKey {

	/** Decrypts a transaction key with the user's private encryption key (RSA, PKCS#1 v1.5). */
	public static byte[] decrypt(RSAPrivateKey key, byte[] encrypted) {
		return DirectSecurity.rsa(Cipher.DECRYPT_MODE, key.getPrivateKey(), encrypted);
	}

	public static InputStream decryptData(SecretKey key, InputStream in) {
		return DirectSecurity.decryptData(BCBlockCipher.createDESedeCBCX923Padding(), key, in);
	}
}
