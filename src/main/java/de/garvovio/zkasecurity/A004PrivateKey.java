package de.garvovio.zkasecurity;

import de.garvovio.crypto.BCRSANopaddingCipher;
import de.garvovio.security.jce.BcsSignature;
import de.garvovio.security.jce.Provider;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * A004 order signature; the public side is {@link A004PublicKey}.
 */
public class A004PrivateKey {

	/**
	 * Signs the 20-byte RIPEMD160_BCS digest of the order data: the A004 DSI of
	 * {@link BcsSignature.A004Parameter}, raw RSA, 128 bytes.
	 */
	public static byte[] sign(RSAPrivateKey key, byte[] digest) {
		try {
			BCRSANopaddingCipher rsa = new BCRSANopaddingCipher();
			rsa.init(Cipher.ENCRYPT_MODE, key.getPrivateKey());
			return Provider.scale(rsa.doFinal(new BcsSignature.A004Parameter(digest, DirectSecurity.RANDOM).getDsi()), 128);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
