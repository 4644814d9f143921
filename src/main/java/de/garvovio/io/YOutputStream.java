/*
 * Duplicates every write, flush and close to two streams, with out1 always called first; in write
 * and flush its exception stops the call before out2 is touched. With ignoreOut2Exception set, the
 * first Throwable from out2 is stored instead of thrown and out2 is skipped from then on, so out1
 * carries on alone and getOut2Exception() reports what went wrong.
 */
package de.garvovio.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream, which writes every byte to 2
 * subsequent OutputStreams.
 */
public class YOutputStream extends OutputStream {

	private OutputStream out1, out2;
	private boolean ignoreOut2Exception = false;
	/**
	 * Only assigned in the catch blocks and never reset, so once set, out2 stays unused while
	 * ignoreOut2Exception is true.
	 */
	private Throwable out2Exception;
	
	public YOutputStream(OutputStream out1, OutputStream out2) {
		this.out1 = out1;
		this.out2 = out2;
	}


	
	@Override
	public void close() throws IOException {
		// out1 always goes first and its exceptions propagate; out2 is closed even if out1
		// fails.
		try {
			out1.close();
		} finally {
			if (ignoreOut2Exception) {
				if (out2Exception == null) {
					try {
						out2.close();
					} catch (Throwable ioe) {
						out2Exception = ioe;
					}
				}
			} else {
				out2.close();
			}
		}
	}

	@Override
	public void flush() throws IOException {
		out1.flush();
		if (ignoreOut2Exception) {
			if (out2Exception == null) {
				try {
					out2.flush();
				} catch (Throwable ioe) {
					out2Exception = ioe;
				}
			}
		} else {
			out2.flush();
		}
	}

	@Override
	public void write(int b) throws IOException {
		out1.write(b);
		if (ignoreOut2Exception) {
			if (out2Exception == null) {
				try {
					out2.write(b);
				} catch (Throwable ioe) {
					out2Exception = ioe;
				}
			}
		} else {
			out2.write(b);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out1.write(b, off, len);
		if (ignoreOut2Exception) {
			if (out2Exception == null) {
				try {
					out2.write(b, off, len);
				} catch (Throwable ioe) {
					out2Exception = ioe;
				}
			}
		} else {
			out2.write(b, off, len);
		}
	}
	
	public OutputStream getOutputStream1() {
		return out1;
	}
	
	public OutputStream getOutputStream2() {
		return out2;
	}


	public boolean isIgnoreOut2Exception() {
		return ignoreOut2Exception;
	}


	/**
	 * Can be switched at any time; turning it off makes out2 be used, with its exceptions
	 * propagating, again even after a stored failure.
	 */
	public void setIgnoreOut2Exception(boolean ignoreOut2Exception) {
		this.ignoreOut2Exception = ignoreOut2Exception;
	}


	public Throwable getOut2Exception() {
		return out2Exception;
	}

	
}
