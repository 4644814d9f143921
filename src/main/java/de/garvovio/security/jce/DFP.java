/*
 * Computes a 16-byte digest from two parallel DES-based chains. Input is gathered into 8-byte
 * blocks in buffer. Each full block goes to updateInternal, which folds it into the chain pair
 * c1/c2 under des1 and the pair c3/c4 under des2. engineDigest zero-pads any partial block and
 * compresses each chain pair with calculateG into 8 output bytes. It then calls engineReset, so
 * the instance starts a new message. All working arrays are instance fields, so one instance
 * carries state between calls and must not be fed by concurrent callers.
 */
package de.garvovio.security.jce;

import de.garvovio.crypto.BCBlockCipher;

import java.security.GeneralSecurityException;
import java.security.MessageDigestSpi;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DFP extends MessageDigestSpi
{
	/**
	 * Fixed DES key of the first chain; KEY2 serves the second chain.
	 */
	private static final byte[] KEY1=new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
	private static final byte[] KEY2=new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Fixed mask XORed into every block before it is encrypted in updateInternal.
	 */
	private static final byte[] CONST_X=new byte[]{1, 35, 69, 103, -119, -85, -51, -17};
	private static final byte[] CONST_IV=new byte[]{0,0,0,0,0,0,0,0};
	
	/**
	 * Each input chunk and each chain value is one DES block of 8 bytes.
	 */
	protected static final int BLOCK_SIZE=8;
	
	protected byte[] buffer=new byte[BLOCK_SIZE];
	/**
	 * Count of bytes waiting in buffer, 0 to 7 between calls; reaching 8 triggers updateInternal.
	 */
	protected int pos=0;
	
	private BCBlockCipher des1, des2;
		
	/**
	 * Chain state: c1 and c2 hold the last two values of the des1 chain, c3 and c4 those of the
	 * des2 chain.
	 */
	private byte[] c1=new byte[BLOCK_SIZE];
	private byte[] c2=new byte[BLOCK_SIZE];
	private byte[] c3=new byte[BLOCK_SIZE];
	private byte[] c4=new byte[BLOCK_SIZE];
	/**
	 * Sized for the output of encrypting 8 bytes with PKCS5 padding, which adds a whole padding
	 * block; only the first 8 bytes are used.
	 */
	private byte[] cipherTmp=new byte[BLOCK_SIZE<<1];
	private byte[] gTmp=new byte[BLOCK_SIZE<<1];
	
	private byte[] tmp=new byte[BLOCK_SIZE];
	private byte[] tmp2=new byte[BLOCK_SIZE];
	
	public DFP()
	{
		// Creates the ciphers and zeroes the chains, which must happen before any update.
		engineReset();
	}
	
	protected byte[] engineDigest()
	{
		byte[] hash=new byte[BLOCK_SIZE<<1];

		// Example: 11 input bytes leave pos at 3, so bytes 3..7 are zeroed and one more block is
		// processed; with pos 0 no extra block is added.
		if(pos!=0)
		{
			Arrays.fill(buffer, pos, buffer.length, (byte)0);
			updateInternal(buffer);
		}
		
		// First half: each des1 chain pair is combined into 8 bytes, then those two results are
		// combined into hash[0..8).
		calculateG(des1, c2, c1, tmp, 0);
		calculateG(des1, c4, c3, tmp2, 0);
		calculateG(des1, tmp, tmp2, hash, 0);
			
		// The same steps under des2 fill hash[8..16); tmp and tmp2 are reused, so this must come
		// after the first half.
		calculateG(des2, c2, c1, tmp, 0);
		calculateG(des2, c4, c3, tmp2, 0);
		calculateG(des2, tmp, tmp2, hash, BLOCK_SIZE);
			
		
		// Reset after producing the digest so that a following update starts a new message.
		engineReset();

		
		return hash;
	}

	protected int engineGetDigestLength()
	{
		return BLOCK_SIZE << 1;
	}

	protected void engineReset()
	{		
		for(int i=0; i<BLOCK_SIZE; i++)
		{
			c1[i]=c2[i]=c3[i]=c4[i]=buffer[i]=(byte)0;
		}

		pos=0;

		try
		{
			// New cipher objects are made on each reset; both use the same fixed IV, with
			// different fixed keys.
			des1=BCBlockCipher.createDESCBCPKCS5Padding();
			des2=BCBlockCipher.createDESCBCPKCS5Padding();

			IvParameterSpec paramIV=new IvParameterSpec(CONST_IV);
			des1.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY1)), paramIV);
			des2.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY2)), paramIV);
		}
		catch(GeneralSecurityException ge)
		{
			// Wrapped unchecked because engineReset runs from the constructor and the SPI methods
			// declare no checked exceptions.
			throw new RuntimeException(ge);
		}
	}

	public void engineUpdate(byte input)
	{
		buffer[pos++]=input;

		if(pos==BLOCK_SIZE)
		{
			updateInternal(buffer);
			pos=0;
		}
	}

	public void engineUpdate(byte[] input, int offset, int len)
	{
		// Bytes available are the pending ones plus the new ones. Example: pos 3 and len 10 give
		// 13; the loop copies 5 bytes, processes the block and moves offset by 5, leaving 5, which
		// the tail copies so pos ends at 5.
		int totalSize=pos + len;

		while(totalSize >= BLOCK_SIZE)
		{
			System.arraycopy(input, offset, buffer, pos, BLOCK_SIZE - pos);
			updateInternal(buffer);
			// offset must advance using the old pos, so pos is cleared only afterwards.
			offset+=BLOCK_SIZE - pos;
			totalSize-=BLOCK_SIZE;           
			pos=0;
		}

		if(totalSize > 0)
		{
			// When the loop ran, pos is 0 and totalSize bytes are copied; otherwise totalSize -
			// pos equals len.
			System.arraycopy(input, offset, buffer, pos, totalSize - pos);
			pos+=totalSize - pos;
		}
	}
	
	protected void updateInternal(byte[] buffer)
	{
		try
		{
			// Mixes the block with both previous chain values and the fixed mask before
			// encrypting.
			for(int i=0; i<BLOCK_SIZE; i++)
			{
				tmp[i]=(byte)(buffer[i] ^ c1[i] ^ c2[i] ^ CONST_X[i]);
			}
			
			des1.doFinal(tmp, 0, BLOCK_SIZE, cipherTmp);
		
			// Shift: the old c1 becomes c2, then the new c1 is the block XOR the first 8
			// ciphertext bytes.
			System.arraycopy(c1, 0, c2, 0, BLOCK_SIZE);
			doXOR(buffer, cipherTmp, c1);

			for(int i=0; i<BLOCK_SIZE; i++)
			{
				tmp[i]=(byte)(buffer[i] ^ c3[i] ^ c4[i] ^ CONST_X[i]);
			}
			
			des2.doFinal(tmp, 0, BLOCK_SIZE, cipherTmp);
						
			System.arraycopy(c3, 0, c4, 0, BLOCK_SIZE);
			doXOR(buffer, cipherTmp, c3);
		}
		catch(GeneralSecurityException ge)
		{
			throw new RuntimeException(ge);
		}
	}

	private void doXOR(byte[] first, byte[] second, byte[] result)
	{
		for(int i=0; i<BLOCK_SIZE; i++)
		{
			result[i]=(byte)(first[i] ^ second[i]);
		}
	}

	private static void doXOR(byte[] first, byte[] second, byte[] result, int offset)
	{
		for(int i=0; i<BLOCK_SIZE; i++)
		{
			result[i+offset]=(byte)(first[i] ^ second[i]);
		}
	}

	/**
	 * Computes G(x, y) = E(x^y) ^ y ^ E(x) ^ E(y), where E is the first 8 bytes of encrypting 8
	 * bytes with the given cipher; dest is written only in the last step, after x and y are read,
	 * so dest may be the same array as x or y.
	 */
	private final void calculateG(BCBlockCipher cipher, byte[] x, byte[] y, byte[] dest, int offset)
	{
		try
		{
			doXOR(x, y, gTmp);
			cipher.doFinal(gTmp, 0, BLOCK_SIZE, cipherTmp);
			doXOR(cipherTmp, y, gTmp);

			cipher.doFinal(x, 0, BLOCK_SIZE, cipherTmp);
			doXOR(gTmp, cipherTmp, gTmp);
			
			cipher.doFinal(y, 0, BLOCK_SIZE, cipherTmp);
			doXOR(gTmp, cipherTmp, dest, offset);
		}
		catch(GeneralSecurityException ge)
		{
			throw new RuntimeException(ge);
		}

	}
	
	/**
	 * Public entry for callers outside the MessageDigest framework, such as Provider.getHash.
	 */
	public void update(byte[] b)
	{
		engineUpdate(b, 0, b.length);
	}
}
