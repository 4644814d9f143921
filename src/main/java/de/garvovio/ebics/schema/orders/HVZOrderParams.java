/*
 * Holds the parameters of an HVZ request, namely one optional list of order types. printValue
 * writes it under OrderTypes only when set, and createChild creates it for an OrderTypes element
 * in the parent namespace at position 0; every other child yields null.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.OrderTListType;

import org.xml.sax.SAXException;

public class HVZOrderParams extends EbicsElement {
	private static final long serialVersionUID = 1L;
	
	private OrderTListType orderTypes;
	
	public HVZOrderParams() {
	}
	
	public HVZOrderParams(OrderTListType orderTypes) {
		this.orderTypes = orderTypes;
	}

	public OrderTListType getOrderTypes() {
		return orderTypes;
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		if (orderTypes != null) orderTypes.printOut("OrderTypes", ps);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		if (!parser.isParentUri(uri)) {
			return null;
		}
		if (localName.equals("OrderTypes") && parser.allowChild(0)) {
			return orderTypes = new OrderTListType();
		} else {
			return null;
		}
	}

}
