/*
 * Represents a name/value pair element: Name is child slot 0, Value is slot 1, and printValue
 * writes them in that order. Value is a string element with a Type attribute that defaults to
 * "string" on both output and parse.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.Token;

import org.xml.sax.SAXException;

public class Parameter extends EbicsElement {

	private static final long serialVersionUID = 1L;
	private Token name;
	private Value value;

	public Parameter() {
		super();
	}

	public Parameter(Token name, Value value) {
		super();
		this.name = name;
		this.value = value;
	}

	public Token getName() {
		return name;
	}

	public Value getValue() {
		return value;
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		// Both fields must be set, by the two-argument constructor or by parsing, or printing
		// throws NullPointerException.
		name.printOut("Name", ps);
		value.printOut("Value", ps);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName)
			throws SAXException {
		// Children outside the parent namespace, or names the parser refuses through allowChild,
		// return null. Each accepted child is stored in its field and returned, so the parser
		// fills that same object.
		if (parser.isParentUri(uri)) {
			if (localName.equals("Name") && parser.allowChild(0)) {
				return name = new Token();
			}
			if (localName.equals("Value") && parser.allowChild(1)) {
				return value = new Value();
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		parser.checkLastMandatory(1);
	}

	public static class Value extends SimpleStringElement {

		public static final Value EMPTY = new Value("");
		private static final long serialVersionUID = 1L;
		/**
		 * Defaults to "string" and is overwritten on each parse, so a parsed Value without a Type
		 * attribute also reads as "string".
		 */
		private String type = "string";

		public Value() {
			super();
		}

		public Value(String value) {
			super(value);
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		@Override
		protected void addAttributes(EbicsPrintStream ps) {
			// The third argument is false only for the default "string", the same default
			// setAttributes uses.
			ps.addAttribute("Type", type, !"string".equals(type));
		}

		@Override
		protected void setAttributes(EbicsAttributes attributes) throws SAXException {
			type = attributes.getValueWithDefault("Type", "string");
		}
	}
}
