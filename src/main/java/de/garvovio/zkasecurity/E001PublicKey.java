package de.garvovio.zkasecurity;

import de.garvovio.crypto.BCBlockCipher;

import java.io.OutputStream;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * E001: two-key Triple-DES in CBC mode with zero IV and ANSI X9.23 padding, the transaction key
 * RSA-encrypted with PKCS#1 v1.5; key digest SHA-1.
 */
public class E001PublicKey {

	public static byte[] getHash(RSAPublicKey key) {
		return DirectSecurity.getKeyDigest("SHA-1", key);
	}

	/** A random 16-byte (two-key) Triple-DES key. */
	public static SecretKey createSecretKey() {
		return DirectSecurity.createSecretKey("DESede");
	}

	/** Encrypts a transaction key for the receiver's public key (RSA, PKCS#1 v1.5). */
	public static byte[] encrypt(RSAPublicKey pubKey, byte[] key) {
		return DirectSecurity.rsa(Cipher.ENCRYPT_MODE, pubKey, key);
	}

	public static OutputStream encryptData(SecretKey key, OutputStream out) {
		return DirectSecurity.encryptData(BCBlockCipher.createDESedeCBCX923Padding(), key, out);
	}
}
