/*
 * String element for the security medium code, stored as condensed text and required to match a
 * digit pattern.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public class SecurityMedium extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Exactly four decimal digits, so "0100" matches, while "100" and "01000" do not.
	 */
	private static final Pattern PATTERN = Pattern.compile("\\d{4}");

	public SecurityMedium() {
		super();
	}

	public SecurityMedium(String value) {
		super(value);
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		value = ((StringParser) parser).getCondensed();
		checkPattern(PATTERN);
	}
}
