package de.garvovio.zkasecurity;

import de.garvovio.crypto.BCBlockCipher;
import de.garvovio.crypto.BCRSAPkcs1PaddingCipher;
import de.garvovio.crypto.CipherInputStream;
import de.garvovio.crypto.CipherOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * The cryptography of the key classes, done directly with the classes of de.garvovio.crypto.
 */
public class DirectSecurity {

	static final SecureRandom RANDOM = new SecureRandom();

	public static KeyFactory getRSAKeyFactory() throws NoSuchAlgorithmException {
		return new KeyFactory(java.security.KeyFactory.getInstance("RSA"));
	}

	/**
	 * Hash of the ASCII string "&lt;exponent hex&gt; &lt;modulus hex&gt;", lower case, leading zeros removed.
	 */
	static byte[] getKeyDigest(String algorithm, RSAPublicKey key) {
		String s = key.getPublicExponent().toString(16) + " " + key.getModulus().toString(16);
		try {
			return MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.US_ASCII));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	static SecretKey createSecretKey(String algorithm) {
		byte[] key = new byte[16];
		RANDOM.nextBytes(key);
		return new SecretKeySpec(key, algorithm);
	}

	/** RSA with PKCS#1 v1.5 padding: encrypts with a public key, signs with a private one. */
	static byte[] rsa(int mode, Key key, byte[] data) {
		try {
			BCRSAPkcs1PaddingCipher rsa = new BCRSAPkcs1PaddingCipher();
			rsa.init(mode, key);
			return rsa.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/** RSA PKCS#1 v1.5 signature over a digest, with the DigestInfo of the digest algorithm. */
	static byte[] signDigest(RSAPrivateKey key, DERObjectIdentifier algorithm, byte[] digest) {
		DigestInfo info = new DigestInfo(new AlgorithmIdentifier(algorithm, DERNull.INSTANCE), digest);
		return rsa(Cipher.ENCRYPT_MODE, key.getPrivateKey(), info.getDEREncoded());
	}

	/** CBC with an all-zero IV; the cipher comes with its padding set. */
	static BCBlockCipher init(BCBlockCipher cipher, int mode, SecretKey key) {
		try {
			cipher.init(mode, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
		return cipher;
	}

	static OutputStream encryptData(BCBlockCipher cipher, SecretKey key, OutputStream out) {
		return new CipherOutputStream(init(cipher, Cipher.ENCRYPT_MODE, key), out);
	}

	static InputStream decryptData(BCBlockCipher cipher, SecretKey key, InputStream in) {
		return new CipherInputStream(init(cipher, Cipher.DECRYPT_MODE, key), in);
	}
}
