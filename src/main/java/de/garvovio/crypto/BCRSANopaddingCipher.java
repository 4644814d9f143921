/*
 * Exposes Bouncy Castle's unpadded RSA cipher through public init and doFinal methods, each
 * forwarding to the protected engine method.
 */
package de.garvovio.crypto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.jce.provider.JCERSACipher;

public class BCRSANopaddingCipher extends JCERSACipher.NoPadding {
	
	public void init(int opmode, Key key) throws InvalidKeyException {
		// A new SecureRandom is made on every init instead of being taken from the caller.
		super.engineInit(opmode, key,new SecureRandom());
	}

	public byte[] doFinal(byte[] input) throws IllegalBlockSizeException, BadPaddingException {
		return super.engineDoFinal(input,0,input.length);
	}

	public byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		return super.engineDoFinal(input, inputOffset, inputLen);
	}
}
