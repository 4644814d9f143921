/*
 * Element holding raw bytes that are written as hex and parsed from hex text. Parsing reuses the
 * plain string parser, and endElement turns its text back into bytes.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.util.HexTool;

import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * Nonce: 16 random bytes, written as 32 hex digits.
 */
public class Nonce extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private static final Pattern PATTERN = Pattern.compile("[0-9A-Fa-f]{32}");

	/**
	 * The constructor and getValue pass this same array along without copying it.
	 */
	private byte[] value;

	public Nonce() {
	}

	public Nonce(byte[] value) {
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}

	@Override
	protected void printValue(EbicsPrintStream ps) {
		ps.print(HexTool.toHex(value));
	}

	@Override
	public ElementParser createParser() {
		return new SimpleStringElement.StringParser(this);
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		String s = ((SimpleStringElement.Parser) parser).getCondensed();
		// The pattern check runs before decoding, so fromHex only ever sees exactly 32 hex digits,
		// which give 16 bytes.
		parser.checkPattern(s, PATTERN);
		value = HexTool.fromHex(s);
	}
}
