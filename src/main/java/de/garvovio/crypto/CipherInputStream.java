/*
 * Wraps an input stream so every byte read passes through a Cipher: the source is read in chunks
 * of up to 128 bytes, each chunk goes to update, and reads are served from the resulting pending
 * array. At end of source, doFinal gives the last bytes once and the cipher is dropped, so later
 * fills report end of data.
 */
package de.garvovio.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

public class CipherInputStream extends InputStream {

	private Cipher cipher;
	private final InputStream in;

	public CipherInputStream(Cipher cipher, InputStream in) {
		this.cipher = cipher;
		this.in = in;
	}

	final byte[] one_byte = new byte[1];

	public int read() throws IOException {
		int toReturn = read(one_byte, 0, 1);
		if (toReturn != 1)
			return toReturn;
		// Masking keeps the result in 0..255, so byte 0xFF is not mistaken for -1.
		return one_byte[0] & 0xFF;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (eof)
			return -1;
		if (pending == null) {
			pending = new byte[128];
			if(!fillPending())
				return -1;
		}
		
		int read = 0;
		while (length > 0) {
			int pl = (pending.length - pendingPos);
			// Strictly less: a request that exactly empties pending takes the path below, which
			// refills and may read the source again before returning.
			if(length < pl ) {
				System.arraycopy(pending, pendingPos, buffer,offset,length);
				pendingPos+=length;
				return read+length;
			}
			System.arraycopy(pending, pendingPos, buffer, offset, pl);
			offset+=pl;
			length -=pl;
			read +=pl;
			if(!fillPending())
				return read > 0 ? read : -1;
		}
		return read;
	}

	byte[] pending = null;
	int pendingPos;
	boolean eof = false;
	/**
	 * Reads more data from in and places it in pending.
	 * @return true if data was placed in pending, false at the end of the data.
	 * @throws IOException
	 */
	private boolean fillPending() throws IOException {
		if (cipher == null) {
			eof = true;
			return false;
		}
		// Adjust the output if needed
		byte[] buffer = (pending.length < 128 ? new byte[128] : pending);
		pendingPos = 0;
		do {
			int i = in.read(buffer);
			if (i < 0) {
				try {
					pending = cipher.doFinal();
				} catch (GeneralSecurityException gse) {
					pending = null;
					cipher = null;
					eof = true;
					throw new IOException(gse.getMessage(), gse);
				}
				cipher = null;
				// A null final block ends the stream here; a non-null one is served first and end
				// comes on the next fill.
				return !(eof = pending == null);
			}
			// Update may return null until enough input has built up, so the loop keeps reading.
			pending = cipher.update(buffer, 0, i);
		} while (pending == null);

		return true;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
