/*
 * Holds a partner's address as up to six optional text parts, kept in one array indexed by the
 * NAMES table. The constructor, the getters, printValue and createChild all use that shared index.
 * A part's position in NAMES is therefore both its array slot and its order in the XML.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import org.xml.sax.SAXException;

/**
 * A partner's address, every part optional: Name 0, Street 1, PostCode 2, City 3, Region 4,
 * Country 5.
 */
public class AddressInfo extends EbicsElement {
	private static final long serialVersionUID = 1L;

	private static final String[] NAMES = { "Name", "Street", "PostCode", "City", "Region", "Country" };

	/**
	 * Indexed like NAMES; null entries are left out.
	 */
	private final SimpleStringElement[] parts = new SimpleStringElement[NAMES.length];

	public AddressInfo() {
	}

	public AddressInfo(String name, String street, String postCode, String city, String region, String country) {
		// The order here must match NAMES, since values[i] goes to parts[i]; a null argument
		// leaves that part out.
		String[] values = { name, street, postCode, city, region, country };
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
				parts[i] = new SimpleStringElement(values[i]);
	}

	public String getName() {
		return SimpleStringElement.getValue(parts[0]);
	}

	public String getStreet() {
		return SimpleStringElement.getValue(parts[1]);
	}

	public String getCity() {
		return SimpleStringElement.getValue(parts[3]);
	}

	public String getCountry() {
		return SimpleStringElement.getValue(parts[5]);
	}

	@Override
	protected void printValue(EbicsPrintStream ps) {
		for (int i = 0; i < NAMES.length; i++)
			ps.printOut(NAMES[i], parts[i]);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri))
			for (int i = 0; i < NAMES.length; i++)
				if (localName.equals(NAMES[i]) && parser.allowChild(-1, i))
					return parts[i] = new SimpleStringElement();
		return null;
	}
}
