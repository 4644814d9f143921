package de.garvovio.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayContentFactory implements ContentFactory {

	private static final long serialVersionUID = 1L;
	private byte[] content;
	
	/**
	 * The array is kept as given, so later changes to it show up in every stream returned.
	 */
	public ByteArrayContentFactory(byte[] content) {
		this.content = content;
	}

	
	/**
	 * Return a new InputStream, which produces the content of
	 * this factory.
	 * 
	 * This method never returns null.
	 */
	public InputStream getContent() {
		return new ByteArrayInputStream(content);
	}
	
}
