/*
 * String element for an account number paired with a format attribute. The attribute is written
 * and read along with the number, and the parsed text is stored condensed.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import org.xml.sax.SAXException;

/**
 * Account number in a national format, named by the mandatory format attribute.
 */
public class NationalAccountNumber extends SimpleStringElement {

	private static final long serialVersionUID = 1L;
	/**
	 * Protected, so subclasses can read or set the format directly.
	 */
	protected String format;

	public NationalAccountNumber() {
		super();
	}

	public NationalAccountNumber(String number, String format) {
		super(number);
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
		// The number is kept as the parser's condensed text, and its form is not checked against
		// any pattern.
		value = ((Parser) parser).getCondensed();
	}
}
