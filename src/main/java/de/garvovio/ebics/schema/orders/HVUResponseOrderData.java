/*
 * Root order-data document holding a list of OrderDetails entries. printValue writes each entry,
 * and createChild appends each parsed OrderDetails element to the same list. The protocol version
 * supplies the default namespace and the schemaLocation attribute on output, and the incoming
 * schemaLocation is ignored on input.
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

public class HVUResponseOrderData extends EbicsRootElement {

	private static final long serialVersionUID = 1L;
	private final ProtocolVersion version;
	/**
	 * Live list: getOrders returns it directly, so callers add entries to print and read the
	 * parsed ones from it.
	 */
	private final List<OrderDetails> orders = new ArrayList<OrderDetails>();

	public HVUResponseOrderData(final ProtocolVersion protocolVersion) {
		this.version = protocolVersion;
	}

	public List<OrderDetails> getOrders() {
		return orders;
	}

	@Override
	public void addNamespaceDecls(final EbicsPrintStream ps) {
		ps.addNamespaceDecl("", version.getNamespace());
		ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	@Override
	public String name() {
		return "HVUResponseOrderData";
	}

	@Override
	protected void addAttributes(final EbicsPrintStream ps) {
		ps.addAttribute("xsi:schemaLocation", version.getOrdersSchemaLocation());
	}

	@Override
	public void printValue(final EbicsPrintStream ps) {
		ps.printOut("OrderDetails", orders);
	}

	@Override
	protected EbicsElement createChild(final ElementParser parser, final String uri, final String localName,
			final String qName) throws SAXException {
		// All three conditions must hold; a wrong namespace, another name or a failed
		// allowOrIsChild check returns null.
		if (parser.isParentUri(uri) && localName.equals("OrderDetails") && parser.allowOrIsChild(0)) {
			final OrderDetails toReturn = new OrderDetails();
			this.orders.add(toReturn);
			return toReturn;
		}
		return null;
	}

	@Override
	protected void endElement(final ElementParser parser) throws SAXException {
		// Runs when the root element closes and hands the parser index 0 for its final check.
		parser.checkLastMandatory(0);
	}

	@Override
	protected void setAttributes(final EbicsAttributes attributes) throws SAXException {
		// Skipped because addAttributes rebuilds this attribute from the protocol version.
		attributes.ignore("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
	}

}
