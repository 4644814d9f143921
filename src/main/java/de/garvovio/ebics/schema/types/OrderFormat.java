/*
 * String element for the order data format, stored as condensed text with no pattern check. Only
 * the empty constructor exists, so values come from parsing.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import org.xml.sax.SAXException;

/**
 * Format of the order data, e.g. "DTAUS0".
 */
public class OrderFormat extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	public OrderFormat() {
		super();
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		value = ((StringParser) parser).getCondensed();
	}
}
