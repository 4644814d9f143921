package de.garvovio.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileContentFactory implements ContentFactory {

	private static final long serialVersionUID = 1L;
	public final File file;
	
	public FileContentFactory(File file) {
		this.file = file;
	}

	
	/**
	 * Return a new InputStream, which produces the content of
	 * this factory.
	 * 
	 * This method never returns null.
	 * 
	 * @throws IOException if the InputStream could not be created
	 */
	public InputStream getContent() throws IOException {
		// Each call opens a new stream that the caller must close. A missing file fails here, not
		// in the constructor.
		return new FileInputStream(file);
	}
	
}
