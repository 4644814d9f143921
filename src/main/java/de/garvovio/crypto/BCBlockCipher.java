/*
 * Adapts Bouncy Castle's JCE block-cipher engine to the package's Cipher interface, so code can
 * drive it directly with init, update and doFinal. Each public method forwards to the matching
 * protected engine method of the superclass and keeps no state of its own. The static factories
 * build CBC-mode ciphers over triple DES, single DES or AES, and set any padding right after
 * construction, before init.
 */
package de.garvovio.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.jce.provider.JCEBlockCipher;

public class BCBlockCipher extends JCEBlockCipher implements Cipher {
	/**
	 * Protected, so instances come only from the factories below or from subclasses.
	 */
	protected BCBlockCipher(BlockCipher cipher, int ivLength) {
		super(cipher, ivLength);
	}

	public void setPadding(String padding) throws NoSuchPaddingException {
		super.engineSetPadding(padding);
	}

	public void init(int opmode, Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
		super.engineInit(opmode, key, params, null);		
	} 

	public void init(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		super.engineInit(opmode, key, params, random);
	}

	public byte[] doFinal() throws IllegalBlockSizeException, BadPaddingException {
		// Null input with zero length adds nothing and only completes what earlier update calls
		// buffered.
		return super.engineDoFinal(null, 0, 0);
	}

	public byte[] doFinal(byte[] input) throws IllegalBlockSizeException, BadPaddingException  {
		return super.engineDoFinal(input, 0, input.length);
	}

	public byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		return super.engineDoFinal(input, inputOffset, inputLen);
	}

	public int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output) throws IllegalBlockSizeException, BadPaddingException {
		// Output always starts at index zero of the given array; the return value is the number of
		// bytes written there.
		return super.engineDoFinal(input, inputOffset, inputLen, output, 0);
	}

	public int getBlockSize() {
		return super.engineGetBlockSize();
	}

	public int getOutputSize(int inputLen) {
		return super.engineGetOutputSize(inputLen);
	}

	public byte[] update(byte[] input, int inputOffset, int inputLen)  {
		return super.engineUpdate(input, inputOffset, inputLen);
	}

	public static BCBlockCipher createDESedeCBCPKCS5Padding() {
		// No setPadding call follows, so the cipher keeps the superclass's default padding.
		return new BCBlockCipher(new CBCBlockCipher(new DESedeEngine()),8 * 8);
	}
	
	public static BCBlockCipher createDESedeCBCX923Padding() {
		BCBlockCipher toReturn = new BCBlockCipher(new CBCBlockCipher(new DESedeEngine()),8 * 8);
		try {
			toReturn.setPadding("X9.23Padding");
		} catch(NoSuchPaddingException e) {
			// The checked exception is wrapped so callers of the factory need no throws clause.
			throw new RuntimeException("Weired security setup",e);
		}
		return toReturn;
	}
	
	public static BCBlockCipher createDESCBCPKCS5Padding() {
		return new BCBlockCipher(new CBCBlockCipher(new DESEngine()),8 * 8);
	}
	
	
	public static BCBlockCipher createAESCBCX923Padding() {
		// The second argument is the block size in bytes times eight, as in the DES factories: 16
		// * 8 = 128 for the 16-byte AES block, against 8 * 8 = 64 for DES.
		BCBlockCipher toReturn = new BCBlockCipher(new CBCBlockCipher(new AESFastEngine()),16 * 8);
		try {
			toReturn.setPadding("X9.23Padding");
		} catch(NoSuchPaddingException e) {
			throw new RuntimeException("Weired security setup",e);
		}
		return toReturn;
	}
}
