package de.garvovio.ebics.schema;

/**
 * Stands for content that is skipped: its parser accepts any attributes, text and children and
 * keeps nothing. PARSER accepts any root element, e.g. to run a document through a signature
 * handler only.
 */
public class AnyElement extends EbicsElement {
	private static final long serialVersionUID = 1L;

	public static final AnyElement INSTANCE = new AnyElement();

	public static final ElementParser PARSER = INSTANCE.createParser();

	private AnyElement() {
	}

	@Override
	public ElementParser createParser() {
		return new AnyParser();
	}

	private static class AnyParser extends EbicsElement.Parser {
		AnyParser() {
			super(INSTANCE);
		}

		@Override
		protected void setAttributes(EbicsAttributes attributes) {
			attributes.ignoreAll();
		}

		@Override
		protected ElementParser createChild(String uri, String localName, String name) {
			return new AnyParser();
		}

		@Override
		protected void characters(char[] ch, int start, int length) {
		}
	}
}
