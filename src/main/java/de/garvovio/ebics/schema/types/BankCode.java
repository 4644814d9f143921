/*
 * Holds a bank code string with two optional attributes, international and Prefix, which are
 * written on output and read back on parse; the element text is stored condensed without further
 * checks.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import org.xml.sax.SAXException;

public class BankCode extends SimpleStringElement {

	private static final long serialVersionUID = 1L;
	protected boolean international;
	protected String prefix;

	public BankCode() {
		super();
	}

	public BankCode(String s) {
		super(s);
	}

	public boolean isInternational() {
		return international;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setInternational(boolean international) {
		this.international = international;
	}

	@Override
	public void addAttributes(EbicsPrintStream ps) {
		// The third argument is international itself, so it is false exactly for the default false
		// that setAttributes assumes when the attribute is absent.
		ps.addAttribute("international", Boolean.toString(international), international);
		// Prefix is written only when set; a null prefix emits no attribute.
		if (prefix != null) {
			ps.addAttribute("Prefix", prefix);
		}
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		international = attributes.getBoolean("international", false);
		prefix = attributes.getValue("Prefix");
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		value = ((Parser) parser).getCondensed();
	}
}
