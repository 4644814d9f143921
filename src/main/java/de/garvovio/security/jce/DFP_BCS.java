/*
 * Computes the same DFP digest but skips every line feed (0x0a), carriage return (0x0d) and 0x1a
 * byte, so text that differs only in those bytes hashes alike. getMessageDigest exposes the
 * instance through a MessageDigest whose engine calls forward to it.
 */
package de.garvovio.security.jce;

public class DFP_BCS extends de.garvovio.security.jce.DFP
{
	public DFP_BCS()
	{
		super();
	}

    public void engineUpdate(byte input)
	{
	
		if(input==0x0a || input==0x0d || input==0x1a)
		{
			return;
		}
		else
		{
			super.engineUpdate(input);
		}
	
	}
	
	public void engineUpdate(byte[] input, int offset, int len)
	{
		for(int i=offset;i<offset+len;i++)
		{
			byte n=input[i];
			
			if(n==0x0a || n==0x0d || n==0x1a)
			{
				continue;
			}
			else
			{
				// Kept bytes go straight into the inherited buffer and are processed once 8 are
				// collected, as on the single-byte path.
				buffer[pos++]=n;

				if(pos==BLOCK_SIZE)
				{
					updateInternal(buffer);
					pos=0;
				}
			}
		}
	}


	public java.security.MessageDigest getMessageDigest()
	{
		// Each wrapper forwards to this instance, so two wrappers from one instance feed the same
		// digest state.
		return new DigestWrapper();
	}

	private class DigestWrapper extends java.security.MessageDigest
	{

		public DigestWrapper()
		{
			super("DFP/BCS");
		}

		/* (non-Javadoc)
		 * @see java.security.MessageDigestSpi#engineUpdate(byte)
		 */
		protected void engineUpdate(byte input)
		{
			DFP_BCS.this.engineUpdate(input);
		}

		/* (non-Javadoc)
		 * @see java.security.MessageDigestSpi#engineUpdate(byte[], int, int)
		 */
		protected void engineUpdate(byte[] input, int offset, int len)
		{
			DFP_BCS.this.engineUpdate(input, offset, len);
		}

		/* (non-Javadoc)
		 * @see java.security.MessageDigestSpi#engineDigest()
		 */
		protected byte[] engineDigest()
		{
			return DFP_BCS.this.engineDigest();
		}

		/* (non-Javadoc)
		 * @see java.security.MessageDigestSpi#engineReset()
		 */
		protected void engineReset()
		{
			DFP_BCS.this.engineReset();
		}

	}
}
