/*
 * Reads several files one after another as one stream, keeping at most one open: openNextFile()
 * closes the current file and opens the next, and both read methods move on whenever a file ends
 * or a TruncatedFile's byte window is used up. Once the array is exhausted nowOpen is null and
 * reads return -1.
 */
package de.garvovio.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This InputStream will stitch together several files like
 * a SequenceInputStream, but without opening all files at
 * once. It allows also to specify a defined start and end
 * within every file.
 */
public class IteratingFileInputStream extends InputStream {

	/**
	 * Bytes left in the current TruncatedFile's window; for a plain file it starts at -1 and only
	 * falls further, so it never reaches zero and such files run to their end.
	 */
	long available;
	int nowOpenIndex = -1;
	FileInputStream nowOpen = null;
	final File[] files;

	public IteratingFileInputStream(File[] files) throws IOException {
		this.files = files;
		// The first file is opened here, so a missing first file fails the constructor.
		openNextFile();
	}


	@Override
	public int read() throws IOException {
		int toReturn = -1;
		while (nowOpen != null && available == 0)
			openNextFile();
		if (nowOpen != null && (toReturn=nowOpen.read()) < 0) {
			openNextFile();
			return read();
		}
		available--;
		return toReturn;
	}


	@Override
	public int read(byte[] b, int offset, int length) throws IOException {
		int toReturn = -1;
		while (nowOpen != null && available == 0)
			openNextFile();
		// Caps the request at what is left of the window; e.g. 3 bytes left and length 10 reads at
		// most 3.
		if (available > 0 && available < length) length = (int)available;
		if (nowOpen != null && (toReturn=nowOpen.read(b, offset, length)) < 0) {
			openNextFile();
			return read(b, offset, length);
		}
		available-=toReturn;
		return toReturn;
	}


	@Override
	public void close() throws IOException {
		if (nowOpen != null) nowOpen.close();
	}


	private void openNextFile() throws IOException {
		if (nowOpen != null) nowOpen.close();
		nowOpenIndex++;
		if (nowOpenIndex >= files.length) {
			nowOpen = null;
			return;
		}
		nowOpen = new FileInputStream(files[nowOpenIndex]);
		if (files[nowOpenIndex] instanceof TruncatedFile) {
			TruncatedFile tf = (TruncatedFile)files[nowOpenIndex];
			// Example: skip 10 and readTill 50 skip the first 10 bytes and leave 40 to deliver,
			// bytes 10 to 49.
			available = tf.readTill;
			if (tf.skip > 0) {
				nowOpen.skip(tf.skip);
				available -= tf.skip;
			}
		} else {
			available = -1;
		}
	}
	
	
	public static class TruncatedFile extends File {

		private static final long serialVersionUID = 1L;
		final long skip, readTill;
		
		public TruncatedFile(File file, long skip, long readTill) {
			super(file.getAbsolutePath());
			if (skip < 0)
				throw new IllegalArgumentException("Skip must not be negative");
			if (skip > readTill)
				throw new IllegalArgumentException("Skip="+skip+" bigger than readTill="+readTill);
			this.skip = skip;
			this.readTill = readTill;
		}


		@Override
		public long length() {
			return readTill - skip;
		}
		
	}
	
}
