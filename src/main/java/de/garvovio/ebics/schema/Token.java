package de.garvovio.ebics.schema;

import org.xml.sax.SAXException;

/**
 * xs:token: the parsed text has its whitespace collapsed.
 */
public class Token extends SimpleStringElement {
	private static final long serialVersionUID = 1L;

	public Token() {
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		value = ((SimpleStringElement.Parser) parser).getCondensed();
	}
}
