/*
 * Discards all output while counting the bytes written, readable through getWritten().
 */
package de.garvovio.io;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

	long written = 0;
	
	@Override
	public void write(int i) {
		written++;
	}
	
	@Override
	public void write(byte[] b, int offset, int length) {
		written += length;
	}
	
	public long getWritten() {
		return written;
	}
	
}
