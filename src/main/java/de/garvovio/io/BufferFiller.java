package de.garvovio.io;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Fills the buffer it is given with what is written to it. What does not fit into the current
 * buffer is kept and goes first into the next buffer that setBuffer hands in.
 */
public class BufferFiller extends OutputStream {

	private byte[] buffer;
	private int written;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
		written = 0;
		byte[] rest = pending.toByteArray();
		pending.reset();
		write(rest, 0, rest.length);
	}

	public boolean isBufferFull() {
		return written == buffer.length;
	}

	public int written() {
		return written;
	}

	@Override
	public void write(int b) {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int offset, int length) {
		int fits = buffer == null ? 0 : Math.min(length, buffer.length - written);
		if (buffer != null)
			System.arraycopy(b, offset, buffer, written, fits);
		written += fits;
		pending.write(b, offset + fits, length - fits);
	}

}
