/*
 * Checks written bytes against an expected InputStream instead of storing them: each write reads
 * one byte of input and throws ComparisonFailedException at the first mismatch, and close() fails
 * if input is left over. create() compares against a file that exists and writes a new one
 * otherwise, and compare() checks one stream against another.
 */
package de.garvovio.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This OutputStream will throw a ComparisonFailedException 
 * when the data written to it differs from the data
 * of an InputStream
 */
public class ComparingOutputStream extends OutputStream {
	
	final InputStream is;
	long pos = 0;
	
	public ComparingOutputStream(InputStream is) {
		this.is = is;
	}


	@Override
	public void write(int b) throws IOException {
		// At end of input read() gives -1, which never matches b & 0xff (0 to 255), so writing
		// past the expected data fails too.
		int i = is.read();
		if (i != (b & 0xff))
			throw new ComparisonFailedException(pos, i, b);
		pos++;
	}
	
	@Override
	public void close() throws IOException {
		try {
			int i = is.read();
			if (i != -1)
				throw new ComparisonFailedException(pos, i, -1);
		} finally {
			is.close();
		}
	}
	
	
	public static OutputStream create(File toCompare) throws IOException {
		if (toCompare.exists()) {
			return new ComparingOutputStream(new FileInputStream(toCompare));
		} else {
			return new FileOutputStream(toCompare);
		}
	}
	
	
	public static void compare(InputStream in1, InputStream in2) throws IOException {
		ComparingOutputStream o = new ComparingOutputStream(in1);
		Streams.copy(in2, o);
	}
	
	
}
