package de.garvovio.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Source of content that can be read more than once: each call gives a new stream from the start.
 * Serializable, so an upload state that holds it can be saved and resumed.
 */
public interface ContentFactory extends Serializable {

	InputStream getContent() throws IOException;

}
