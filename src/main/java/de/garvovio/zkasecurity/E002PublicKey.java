package de.garvovio.zkasecurity;

import de.garvovio.crypto.BCBlockCipher;

import java.io.OutputStream;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * E002: AES-128 in CBC mode with zero IV and ANSI X9.23 padding, the transaction key
 * RSA-encrypted with PKCS#1 v1.5; key digest SHA-256.
 */
public class E002PublicKey {

	public static byte[] getHash(RSAPublicKey key) {
		return DirectSecurity.getKeyDigest("SHA-256", key);
	}

	/** A random AES-128 key. */
	public static SecretKey createSecretKey() {
		return DirectSecurity.createSecretKey("AES");
	}

	/** Encrypts a transaction key for the receiver's public key (RSA, PKCS#1 v1.5). */
	public static byte[] encrypt(RSAPublicKey pubKey, byte[] key) {
		return DirectSecurity.rsa(Cipher.ENCRYPT_MODE, pubKey, key);
	}

	public static OutputStream encryptData(SecretKey key, OutputStream out) {
		return DirectSecurity.encryptData(BCBlockCipher.createAESCBCX923Padding(), key, out);
	}
}
