/*
 * String element for a bank code with a format attribute that is written and read with it. The
 * parsed code is stored condensed.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import org.xml.sax.SAXException;

/**
 * Bank code in a national format, named by the mandatory format attribute.
 */
public class NationalBankcode extends SimpleStringElement {

	private static final long serialVersionUID = 1L;
	/**
	 * Protected, so subclasses can read or replace the format directly.
	 */
	protected String format;

	public NationalBankcode() {
		super();
	}

	public NationalBankcode(String value, String format) {
		super(value);
		this.format = format;
	}

	@Override
	public void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("format", format);
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		format = attributes.getMandatoryValue("format");
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// The code is taken as the condensed text and is not checked against any pattern or
		// length.
		value = ((Parser) parser).getCondensed();
	}
}
