package de.garvovio.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Hands reads on to the wrapped stream but ignores close, so the owner can go on reading it.
 */
public class NoCloseInputStream extends FilterInputStream {

	public NoCloseInputStream(InputStream in) {
		super(in);
	}

	@Override
	public void close() {
	}

}
