package de.garvovio.ebics.schema;

/**
 * One of several alternatives, without an element of its own. The chosen element is kept with its
 * name; a null name means the element is itself a sequence printed through its value.
 */
public class ChoiceElement extends SequenceElement {
	private static final long serialVersionUID = 1L;
	private String elementName;
	private EbicsElement element;

	protected ChoiceElement() {
	}

	protected ChoiceElement(String elementName, EbicsElement element) {
		this.elementName = elementName;
		this.element = element;
	}

	/**
	 * Returns the element, so createChild can hand it straight to the parser.
	 */
	protected <T extends EbicsElement> T setElement(String elementName, T element) {
		this.elementName = elementName;
		this.element = element;
		return element;
	}

	/**
	 * The chosen element if it is of the given class, otherwise null.
	 */
	protected <T extends EbicsElement> T get(Class<T> c) {
		return c.isInstance(element) ? c.cast(element) : null;
	}

	/**
	 * Like get(Class), but the element must also have been chosen under the given name.
	 */
	protected <T extends EbicsElement> T get(Class<T> c, String elementName) {
		return elementName.equals(this.elementName) ? get(c) : null;
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		if (element == null)
			return;
		if (elementName == null)
			element.printValue(ps);
		else
			element.printOut(elementName, ps);
	}
}
