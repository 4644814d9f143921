/*
 * Holds a three-letter currency code, which is checked after parsing against PATTERN of three
 * uppercase ASCII letters.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.util.Currency;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public class CurrencyBase extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	public CurrencyBase() {
		super();
	}

	public CurrencyBase(String value) {
		super(value);
	}

	public CurrencyBase(Currency currency) {
		// Takes the ISO 4217 code from java.util.Currency, e.g. "EUR".
		super(currency.getCurrencyCode());
	}

	/**
	 * Compiled once and shared by every instance.
	 */
	private static final Pattern PATTERN = Pattern.compile("[A-Z]{3}");

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		value = ((StringParser) parser).getCondensed();
		checkPattern(PATTERN);
	}
}
