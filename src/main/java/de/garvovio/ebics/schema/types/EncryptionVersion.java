package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * Encryption version such as "E002"; E001 and E002 are the shared constants.
 */
public class EncryptionVersion extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	private static final Pattern PATTERN = Pattern.compile("E\\d{3}");

	public static final EncryptionVersion E001 = new EncryptionVersion("E001");

	public static final EncryptionVersion E002 = new EncryptionVersion("E002");

	public EncryptionVersion() {
	}

	private EncryptionVersion(String value) {
		super(value);
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		value = ((Parser) parser).getCondensed();
		parser.checkPattern(value, PATTERN);
	}

	public short getVersion() {
		// "E002" gives 2.
		return Short.parseShort(value.substring(1));
	}

	/**
	 * 1 and 2 give the shared constants; any other number a fresh instance, e.g. 0 gives "E000".
	 */
	public static EncryptionVersion getInstance(int i) {
		if (i == 1)
			return E001;
		if (i == 2)
			return E002;
		return new EncryptionVersion(String.format("E%03d", i));
	}
}
