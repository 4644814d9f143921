/*
 * Root element holding a single list of order types. The protocol version, fixed at construction,
 * chooses the default namespace and the schema location written on output. Parsing creates an
 * OrderTListType for the OrderTypes child and requires it before the root closes.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.ListElement;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.OrderTListType;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import org.xml.sax.SAXException;

public class HAAResponseOrderData extends EbicsRootElement {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Final, so an instance meant for parsing must be given the version up front.
	 */
	private final ProtocolVersion version;
	private ListElement<OrderType> orderTypes;

	public HAAResponseOrderData(ProtocolVersion version) {
		this.version = version;
	}
	
	public HAAResponseOrderData(ProtocolVersion protocolVersion,
			ListElement<OrderType> orderTypes) {
		this.version = protocolVersion;
		this.orderTypes = orderTypes;
	}


	public ListElement<OrderType> getOrderTypes() {
		return orderTypes;
	}
	
	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		// The schema location comes from the version rather than from a table in this class.
		ps.addAttribute("xsi:schemaLocation", version.getOrdersSchemaLocation());
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		// orderTypes must be set, by the two-argument constructor or by parsing.
		orderTypes.printOut("OrderTypes", ps);
	}

	@Override
	public void addNamespaceDecls(EbicsPrintStream ps) {
		ps.addNamespaceDecl("", version.getNamespace());
		ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	@Override
	public String name() {
		return "HAAResponseOrderData";
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri,
			String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
			if (localName.equals("OrderTypes") && parser.allowChild(0))
				return orderTypes = new OrderTListType();
		}
		return null;
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		// The incoming xsi:schemaLocation is ignored, since the output value is always derived
		// from the version.
		attributes.ignore("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// Requires the OrderTypes child at slot 0, so an empty root is rejected when it closes.
		parser.checkLastMandatory(0);
	}

}
