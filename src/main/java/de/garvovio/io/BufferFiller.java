package de.garvovio.io;

import java.io.OutputStream;

/**
 * Fills the buffer it is given with what is written to it. What does not fit into the current
 * buffer is kept and goes first into the next buffer that setBuffer hands in.
 */
public class BufferFiller extends OutputStream {

	private byte[] buffer;
	private int written;
	private byte[] pending = new byte[0];

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
		written = 0;
		byte[] rest = pending;
		pending = new byte[0];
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
		System.arraycopy(b, offset, buffer, written, fits);
		written += fits;
		if (fits < length) {
			byte[] more = new byte[pending.length + length - fits];
			System.arraycopy(pending, 0, more, 0, pending.length);
			System.arraycopy(b, offset + fits, more, pending.length, length - fits);
			pending = more;
		}
	}

}
