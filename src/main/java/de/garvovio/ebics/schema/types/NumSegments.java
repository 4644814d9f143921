/*
 * Integer element for a segment count whose parse fails on a negative value. Zero passes, unlike
 * SegmentNumber, which starts at 1.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.IntegerElement;

import org.xml.sax.SAXException;

/**
 * Number of segments of a transfer; 0 is allowed.
 */
public class NumSegments extends IntegerElement {

	private static final long serialVersionUID = 1L;

	public NumSegments() {
	}

	public NumSegments(long value) {
		super(value);
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		checkMinInclusive(0);
	}
}
