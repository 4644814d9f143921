package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import org.xml.sax.SAXException;

/**
 * Account number with the international flag (IBAN when true).
 */
public class AccountNumber extends SimpleStringElement {

	private static final long serialVersionUID = 1L;
	protected boolean international;

	public AccountNumber() {
		super();
	}

	public AccountNumber(String number, boolean international) {
		super(number);
		this.international = international;
	}

	@Override
	public void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("international", Boolean.toString(international), international);
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		international = attributes.getBoolean("international", false);
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// Like BankCode, the condensed text is stored without any length or pattern check.
		value = ((Parser) parser).getCondensed();
	}
}
