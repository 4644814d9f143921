/*
 * Root element of an HVZ response payload: a flat list of HVZOrderDetails, each written and read
 * as an OrderDetails child. The protocol version given to the constructor fixes the default
 * namespace and the xsi:schemaLocation value written on output. On input that schemaLocation
 * attribute is ignored rather than compared against the version.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class HVZResponseOrderData extends EbicsRootElement {
	private static final long serialVersionUID = 1L;
	
	private final ProtocolVersion version;
	
	/**
	 * Filled by createChild while parsing; getOrders returns this same list, so callers add
	 * entries to it directly before printing.
	 */
	private final List<HVZOrderDetails> orders = new ArrayList<HVZOrderDetails>();

	public HVZResponseOrderData(ProtocolVersion protocolVersion) {
		this.version = protocolVersion;
	}

	public List<HVZOrderDetails> getOrders() {
		return orders;
	}

	@Override
	public void addNamespaceDecls(EbicsPrintStream ps) {
		ps.addNamespaceDecl("", version.getNamespace());
		ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");	
	}
	
	@Override
	public String name() {
		return "HVZResponseOrderData";
	}
	
	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("xsi:schemaLocation", version.getOrdersSchemaLocation());
	}
	
	@Override
	public void printValue(EbicsPrintStream ps) {
		ps.printOut("OrderDetails", orders);
	}
	
	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		// OrderDetails may repeat at position 0, and each occurrence becomes a new HVZOrderDetails
		// appended in document order.
		if (parser.isParentUri(uri) && localName.equals("OrderDetails") && parser.allowOrIsChild(0)) {
			HVZOrderDetails toReturn = new HVZOrderDetails();
			orders.add(toReturn);
			return toReturn;
		} else {
			return null;
		}
	}
	
	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// 0 is the position of OrderDetails, the only child this element accepts.
		parser.checkLastMandatory(0);
	}
	
	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		attributes.ignore("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
	}
}
