/*
 * Wraps an IOException in a new one that copies its message and keeps it as cause.
 */
package de.garvovio.ebics.client;

import java.io.IOException;

public class LocalIOException extends IOException {
	
	private static final long serialVersionUID = 1L;

	LocalIOException(IOException ioe) {
		super(ioe.getMessage());
		initCause(ioe);
	}
}
