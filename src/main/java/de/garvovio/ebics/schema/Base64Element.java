/*
 * Holds raw bytes and maps them to and from base64 text. printValue encodes them with the basic
 * encoder, and the parser collects the text in the inherited buffer, strips whitespace, decodes it
 * and then runs the element's own endElement hook.
 */
package de.garvovio.ebics.schema;

import java.util.Base64;

import org.xml.sax.SAXException;

/**
 * xs:base64Binary; the bytes are written in one line, whitespace is skipped when read.
 */
public class Base64Element extends EbicsElement {
	private static final long serialVersionUID = 1L;
	protected byte[] value;

	public Base64Element() {
	}

	public Base64Element(byte[] value) {
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}

	@Override
	protected void printValue(EbicsPrintStream ps) {
		ps.print(Base64.getEncoder().encodeToString(value));
	}

	@Override
	public ElementParser createParser() {
		return new Parser(this);
	}

	private static class Parser extends SimpleStringElement.Parser {
		private final Base64Element toReturn;

		private Parser(Base64Element toReturn) {
			this.toReturn = toReturn;
		}

		@Override
		protected void setAttributes(EbicsAttributes attributes) throws SAXException {
			// Attributes are handed to the element itself, so subclasses can read them.
			toReturn.setAttributes(attributes);
		}

		@Override
		protected EbicsElement endElement() throws SAXException {
			// The value is set before the endElement hook, so checks there see it.
			StringBuilder s = new StringBuilder(sb.length());
			// Line breaks and indents are removed because the basic decoder rejects whitespace;
			// for example, "QUJD\n  REVG" becomes "QUJDREVG".
			for (int i = 0; i < sb.length(); i++)
				if (!Character.isWhitespace(sb.charAt(i)))
					s.append(sb.charAt(i));
			try {
				toReturn.value = Base64.getDecoder().decode(s.toString());
			} catch (IllegalArgumentException iae) {
				// Bad characters or bad padding make the whole parse fail as a SAXException.
				throw new SAXException("Invalid base64 content", iae);
			}
			toReturn.endElement(this);
			return toReturn;
		}
	}
}
