package de.garvovio.ebics.schema;

/**
 * List whose items are created from their class, which needs a public no-argument constructor.
 */
public class GenericListElement<T extends EbicsElement> extends ListElement<T> {
	private static final long serialVersionUID = 1L;
	private final Class<T> itemClass;

	public GenericListElement(Class<T> itemClass) {
		this.itemClass = itemClass;
	}

	@Override
	protected T createElement() {
		try {
			return itemClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot create " + itemClass.getName(), e);
		}
	}
}
