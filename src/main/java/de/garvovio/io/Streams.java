package de.garvovio.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams {

	private Streams() {
	}

	/**
	 * Copies the input to its end into the output, then closes both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		copy(in, out, true);
	}

	/**
	 * Copies the input to its end into the output; closes both only when close is set.
	 */
	public static void copy(InputStream in, OutputStream out, boolean close) throws IOException {
		in.transferTo(out);
		if (close) {
			in.close();
			out.close();
		}
	}

	/**
	 * Reads the input to its end; the stream is left open.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

}
