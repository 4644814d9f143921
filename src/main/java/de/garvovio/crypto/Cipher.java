/*
 * Declares the cipher operations that the package's stream wrappers and block-cipher adapter
 * share: init, update for chunks and doFinal overloads that finish the data. Both streams treat a
 * null from update or doFinal as no output yet.
 */
package de.garvovio.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public interface Cipher {

	void init(int opmode, Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException;

	byte[] doFinal() throws IllegalBlockSizeException, BadPaddingException;

	byte[] doFinal(byte[] input) throws IllegalBlockSizeException, BadPaddingException ;

	byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException;

	int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output) throws IllegalBlockSizeException, BadPaddingException;

	int getBlockSize();

	int getOutputSize(int inputLen);

	byte[] update(byte[] input, int inputOffset, int inputLen) ;

}
