package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * Authentication version such as "X002"; X001 and X002 are the shared constants.
 */
public class AuthenticationVersion extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	private static final Pattern PATTERN = Pattern.compile("X\\d{3}");

	public static final AuthenticationVersion X001 = new AuthenticationVersion("X001");

	public static final AuthenticationVersion X002 = new AuthenticationVersion("X002");

	public AuthenticationVersion() {
	}

	private AuthenticationVersion(String value) {
		super(value);
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		value = ((Parser) parser).getCondensed();
		parser.checkPattern(value, PATTERN);
	}

	public short getVersion() {
		// "X002" gives 2.
		return Short.parseShort(value.substring(1));
	}

	/**
	 * 1 and 2 give the shared constants; any other number a fresh instance, e.g. 0 gives "X000".
	 */
	public static AuthenticationVersion getInstance(int i) {
		if (i == 1)
			return X001;
		if (i == 2)
			return X002;
		return new AuthenticationVersion(String.format("X%03d", i));
	}
}
