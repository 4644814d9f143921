package de.garvovio.ebics.schema;

/**
 * Element without content; subclasses may carry attributes. INSTANCE serves where nothing is kept.
 */
public class EmptyElement extends EbicsElement {
	private static final long serialVersionUID = 1L;

	public static final EmptyElement INSTANCE = new EmptyElement();

	protected EmptyElement() {
	}
}
