package de.garvovio.zkasecurity;

import de.garvovio.crypto.BCRSANopaddingCipher;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.MGF1BytesGenerator;
import org.bouncycastle.crypto.params.MGFParameters;

/**
 * A006 order signature (RSASSA-PSS, SHA-256, MGF1-SHA-256, 32-byte salt); the public side is
 * {@link A006PublicKey}.
 */
public class A006PrivateKey {

	/**
	 * Signs the 32-byte SHA-256 digest of the order data: EMSA-PSS encoding (RFC 8017, 9.1.1)
	 * of the given digest, then the raw RSA operation.
	 */
	public static byte[] sign(RSAPrivateKey key, byte[] digest) {
		int emBits = key.getPublicKey().getModulus().bitLength() - 1;
		int emLen = (emBits + 7) / 8;
		int dbLen = emLen - 32 - 1;
		byte[] salt = new byte[32];
		DirectSecurity.RANDOM.nextBytes(salt);
		byte[] em = new byte[emLen];
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(new byte[8]);
			sha.update(digest);
			byte[] h = sha.digest(salt);
			// DB = zeros | 0x01 | salt, masked with MGF1(H)
			MGF1BytesGenerator mgf = new MGF1BytesGenerator(new SHA256Digest());
			mgf.init(new MGFParameters(h));
			mgf.generateBytes(em, 0, dbLen);
			em[dbLen - 33] ^= 1;
			for (int i = 0; i < 32; i++)
				em[dbLen - 32 + i] ^= salt[i];
			em[0] &= 0xff >>> (8 * emLen - emBits);
			System.arraycopy(h, 0, em, dbLen, 32);
			em[emLen - 1] = (byte) 0xbc;
			BCRSANopaddingCipher rsa = new BCRSANopaddingCipher();
			rsa.init(Cipher.ENCRYPT_MODE, key.getPrivateKey());
			return rsa.doFinal(em);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
