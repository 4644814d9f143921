/*
 * Holds one optional OrderTypes child. It is printed only when set and parsed only when it is in
 * the parent's namespace and allowChild(0) passes; any other element yields null.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.OrderTListType;

import org.xml.sax.SAXException;

public class HVUOrderParams extends EbicsElement {

	private static final long serialVersionUID = 1L;
	private OrderTListType orderTypes;

	public HVUOrderParams() {}

	public HVUOrderParams(final OrderTListType orderTypes) {
		this.orderTypes = orderTypes;
	}

	public OrderTListType getOrderTypes() {
		return orderTypes;
	}

	@Override
	public void printValue(final EbicsPrintStream ps) {
		// A null orderTypes leaves the element out entirely.
		if (orderTypes != null)
			orderTypes.printOut("OrderTypes", ps);
	}

	@Override
	protected EbicsElement createChild(final ElementParser parser, final String uri, final String localName,
			final String qName) throws SAXException {
		if (!parser.isParentUri(uri))
			return null;
		else if (localName.equals("OrderTypes") && parser.allowChild(0))
			return orderTypes = new OrderTListType();
		return null;
	}

}
