/*
 * Computes SHA-256 with BouncyCastle's digest, leaving out every 0x0a, 0x0d and 0x1a byte, so text
 * differing only in those bytes gives the same 32-byte hash. Array updates feed runs of kept bytes
 * in bulk, using the same scan as the RIPEMD-160 variant. getMessageDigest exposes the instance
 * through a forwarding MessageDigest.
 */
package de.garvovio.security.jce;

import java.security.MessageDigestSpi;

public class SHA256_BCS extends MessageDigestSpi {

	private org.bouncycastle.crypto.digests.SHA256Digest md;

	public SHA256_BCS() {
		md = new org.bouncycastle.crypto.digests.SHA256Digest();
	}

	@Override
	protected byte[] engineDigest() {
		byte[] toReturn = new byte[32];
		// doFinal resets the BouncyCastle digest after writing the 32 bytes.
		md.doFinal(toReturn, 0);
		return toReturn;
	}

	@Override
	protected void engineReset() {
		md.reset();
	}

	@Override
	protected void engineUpdate(byte input) {
		if (input == 0x0a || input == 0x0d || input == 0x1a) {
			return;
		} else {
			md.update(input);
		}
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		// len is turned into an exclusive end index.
		len += offset;

		byte n;

		while (offset < len) {
			// search until next special character
			int i = offset;
			for (; i < len; i++) {
				n = input[i];

				if (n == 0x0a || n == 0x0d || n == 0x1a)
					break;
			}

			// A run of zero length, from a special byte right at offset, is not passed on.
			if (i > offset)
				md.update(input, offset, i - offset);

			// Moves past the special byte and any consecutive ones; if the scan hit the end,
			// offset becomes len + 1 and the outer loop stops.
			for (offset = i + 1; offset < len; offset++) {
				n = input[offset];

				if (n == 0x0a || n == 0x0d || n == 0x1a)
					continue;
				else
					break;
			}
		}
	}

	public java.security.MessageDigest getMessageDigest() {
		// The wrapper forwards to this instance, so both share one digest state.
		return new DigestWrapper();
	}

	private class DigestWrapper extends java.security.MessageDigest {

		public DigestWrapper() {
			super("SHA256/BCS");
		}

		/*
		 * (non-Javadoc)
		 * @see java.security.MessageDigestSpi#engineUpdate(byte)
		 */
		@Override
		protected void engineUpdate(byte input) {
			SHA256_BCS.this.engineUpdate(input);
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * java.security.MessageDigestSpi#engineUpdate(byte[], int, int)
		 */
		@Override
		protected void engineUpdate(byte[] input, int offset, int len) {
			SHA256_BCS.this.engineUpdate(input, offset, len);
		}

		/*
		 * (non-Javadoc)
		 * @see java.security.MessageDigestSpi#engineDigest()
		 */
		@Override
		protected byte[] engineDigest() {
			return SHA256_BCS.this.engineDigest();
		}

		/*
		 * (non-Javadoc)
		 * @see java.security.MessageDigestSpi#engineReset()
		 */
		@Override
		protected void engineReset() {
			SHA256_BCS.this.engineReset();
		}

	}
}
