package de.garvovio.ebics.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Transport of one request: write it to the output stream, then read the answer */
public interface EbicsHttpEngine
{
	OutputStream getOutputStream(URL url) throws IOException;
	InputStream getInputStream() throws IOException;
}
