/*
 * Holds a two-capital-letter country code and checks it while parsing. The parser fills this same
 * instance and rejects text that does not match the pattern before the usual string handling
 * finishes.
 */
package de.garvovio.ebics.schema.h003;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * Two capital letters, as in the CountryCode attribute of a FileFormat.
 */
public class CountryCode extends SimpleStringElement {
	private static final long serialVersionUID = 1L;

	public CountryCode(String value) {
		super(value);
	}

	@Override
	public ElementParser createParser() {
		return new Parser(this);
	}

	static class Parser extends SimpleStringElement.StringParser {
		static final Pattern PATTERN = Pattern.compile("[A-Z]{2}");

		Parser(EbicsElement toReturn) {
			super(toReturn);
		}

		@Override
		protected EbicsElement endElement() throws SAXException {
			// The check runs before super.endElement, so a value such as "fr" is refused before
			// the element is handed back.
			checkPattern(PATTERN);
			return super.endElement();
		}
	}
}
