/*
 * String element for free-text order descriptions. Unlike the other string elements of this
 * package, it keeps the parser's replaced text rather than the condensed text and checks nothing.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import org.xml.sax.SAXException;

public class OrderDescription extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	public OrderDescription() {
		super();
	}

	public OrderDescription(String value) {
		super(value);
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		value = ((StringParser) parser).getReplaced();
	}
}
