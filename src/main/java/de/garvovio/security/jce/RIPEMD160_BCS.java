/*
 * Computes RIPEMD-160 with the BouncyCastle digest while skipping every 0x0a, 0x0d and 0x1a byte
 * of the input. The array update passes runs of kept bytes to the digest in bulk instead of byte
 * by byte. getMessageDigest wraps the instance in a MessageDigest that forwards to it.
 */
package de.garvovio.security.jce;

import java.security.MessageDigestSpi;

public class RIPEMD160_BCS extends MessageDigestSpi
{
	private final org.bouncycastle.crypto.digests.RIPEMD160Digest md;

	public RIPEMD160_BCS()
	{
		md=new org.bouncycastle.crypto.digests.RIPEMD160Digest();
	}

    protected byte[] engineDigest()
	{
		byte[] toReturn=new byte[20];
		// BouncyCastle's doFinal also resets the digest, so a new message can follow.
		md.doFinal(toReturn, 0);
		return toReturn;
	}

	protected void engineReset()
	{
		md.reset();
		
	}

	protected void engineUpdate(byte input)
	{
	
		if(input==0x0a || input==0x0d || input==0x1a)
		{
			return;
		}
		else
		{
			md.update(input);
		}
	
	}
	
	protected void engineUpdate(byte[] input, int offset, int len)
	{
		// len becomes the exclusive end index, and offset walks towards it.
		len+=offset;
		
		byte n;
		
		while(offset<len)
		{
			// search until next special character
			int i=offset;
			for(;i<len;i++)
			{
				n=input[i];
				
				if(n==0x0a || n==0x0d || n==0x1a)
					break;
			}
			
			// Example: "ab\r\ncd" with offset 0 and len 6 feeds "ab"; the scan below skips \r and
			// \n and stops at 4, the next round feeds "cd", and offset becomes 7, ending the loop.
			if(i>offset)
				md.update(input, offset, i-offset);
			
			// Skips the special byte at i and any that follow; when i reached len, offset passes
			// len and the outer loop ends.
			for(offset=i+1; offset<len; offset++)
			{
				n=input[offset];
				
				if(n==0x0a || n==0x0d || n==0x1a)
					continue;
				else
					break;
			}
				
		}
	}


	public java.security.MessageDigest getMessageDigest()
	{
		// The wrapper and this instance share one digest state.
		return new DigestWrapper();
	}

	private class DigestWrapper extends java.security.MessageDigest
	{

		public DigestWrapper()
		{
			super("RIPEMD160/BCS");
		}

		/* (non-Javadoc)
		 * @see java.security.MessageDigestSpi#engineUpdate(byte)
		 */
		protected void engineUpdate(byte input)
		{
			RIPEMD160_BCS.this.engineUpdate(input);
		}

		/* (non-Javadoc)
		 * @see java.security.MessageDigestSpi#engineUpdate(byte[], int, int)
		 */
		protected void engineUpdate(byte[] input, int offset, int len)
		{
			RIPEMD160_BCS.this.engineUpdate(input, offset, len);
		}

		/* (non-Javadoc)
		 * @see java.security.MessageDigestSpi#engineDigest()
		 */
		protected byte[] engineDigest()
		{
			return RIPEMD160_BCS.this.engineDigest();
		}

		/* (non-Javadoc)
		 * @see java.security.MessageDigestSpi#engineReset()
		 */
		protected void engineReset()
		{
			RIPEMD160_BCS.this.engineReset();
		}

	}
}
