/*
 * Wraps an output stream so written bytes go through a Cipher's update, and on close through
 * doFinal, before reaching the target stream.
 */
package de.garvovio.crypto;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

public class CipherOutputStream extends OutputStream{
	
	private final OutputStream out;
	private Cipher cipher;
	
	public CipherOutputStream(Cipher cipher, OutputStream out) {
		this.cipher = cipher;
		this.out = out;
	}

	private final byte[] one_byte = new byte[1];
	
	public void write(int b) throws IOException {
		one_byte[0] = (byte)b;
		write(one_byte,0,1);
	}

	public void close() throws IOException {
		try {
			if (cipher != null) {
				try {
					byte[] w = cipher.doFinal();
					if (w != null)
						out.write(w);
				} catch (GeneralSecurityException gse) {
					throw new IOException(gse.getMessage(), gse);
				} finally {
					// Nulling the cipher makes a second close skip doFinal, even after a failure.
					cipher = null;
				}
			}
		} finally {
			// The target is closed even when doFinal throws.
			out.close();
		}
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		byte[] w = cipher.update(b, off, len);
		if (w != null)
			out.write(w);
	}
}
