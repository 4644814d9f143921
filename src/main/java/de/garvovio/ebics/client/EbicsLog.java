package de.garvovio.ebics.client;

import de.garvovio.io.YOutputStream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The data log: when a stream is set, the plain order data of every upload and download is
 * copied into it as well. It stays open across transfers.
 */
public class EbicsLog
{
	private static OutputStream dataLog = null;

	/** Switches the data log on, or off with null */
	public static synchronized void setDataLog(OutputStream os)
	{
		dataLog = os;
	}

	/** Hands the stream back, teed into the data log when one is set */
	public static synchronized OutputStream wrapDataOutput(OutputStream os)
	{
		if (dataLog == null)
			return os;
		return new YOutputStream(os, new FilterOutputStream(dataLog) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				flush();
			}
		});
	}
}
