/*
 * Reads an xs:boolean through the shared string parser and sets the value in the endElement hook
 * from the condensed text.
 */
package de.garvovio.ebics.schema;

import org.xml.sax.SAXException;

/**
 * xs:boolean; "true", "1", "false" and "0" are read, "true" and "false" are written.
 */
public class BooleanElement extends EbicsElement {
	private static final long serialVersionUID = 1L;
	protected boolean value;

	/**
	 * The value stays false until it is parsed or set.
	 */
	public BooleanElement() {
	}

	public BooleanElement(boolean value) {
		this.value = value;
	}

	public boolean booleanValue() {
		return value;
	}

	@Override
	public String toString() {
		return Boolean.toString(value);
	}

	@Override
	protected void printValue(EbicsPrintStream ps) {
		ps.print(Boolean.toString(value));
	}

	@Override
	public ElementParser createParser() {
		return new SimpleStringElement.StringParser(this);
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		String s = ((SimpleStringElement.Parser) parser).getCondensed();
		// The comparison is case-sensitive, so any form other than these four, such as "TRUE" or
		// "yes", fails the parse.
		if (s.equals("true") || s.equals("1"))
			value = true;
		else if (s.equals("false") || s.equals("0"))
			value = false;
		else
			throw new SAXException("'" + s + "' is not a boolean");
	}
}
