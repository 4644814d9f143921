/*
 * Root order-data document holding a count element and a list of HVTOrderInfo entries. It can be
 * written from an Enumeration supplied to the three-argument constructor or filled by parsing.
 * getOrderInfos drains the enumeration into the list on first use, and printValue calls it, so
 * printing consumes the enumeration too. On output the protocol version supplies the default
 * namespace and the schemaLocation attribute, and on input schemaLocation is skipped.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.IntegerElement;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.xml.sax.SAXException;

public class HVTResponseOrderData extends EbicsRootElement {

	private static final long serialVersionUID = 1L;
	private final ProtocolVersion version;
	private IntegerElement numOrderInfos;
	private final List<HVTOrderInfo> orderInfos = new ArrayList<HVTOrderInfo>();
	/**
	 * Pending source of entries; null with the one-argument constructor and after the first drain.
	 */
	private Enumeration<HVTOrderInfo> orderInfosE;

	public HVTResponseOrderData(final ProtocolVersion protocolVersion) {
		this.version = protocolVersion;
	}

	public HVTResponseOrderData(final ProtocolVersion protocolVersion, final IntegerElement numOrderInfos,
			final Enumeration<HVTOrderInfo> orderInfosE) {
		this.version = protocolVersion;
		this.numOrderInfos = numOrderInfos;
		this.orderInfosE = orderInfosE;
	}

	public IntegerElement getNumOrderInfos() {
		return numOrderInfos;
	}

	/**
	 * The drain runs only while the list is empty, so an enumeration of 3 entries is copied once,
	 * giving a list of 3 that later calls return as is; an empty enumeration is still dropped.
	 */
	public List<HVTOrderInfo> getOrderInfos() {
		// the enumeration is consumed once and then dropped
		if (orderInfos.isEmpty() && orderInfosE != null) {
			while (orderInfosE.hasMoreElements())
				orderInfos.add(orderInfosE.nextElement());
			orderInfosE = null;
		}
		return orderInfos;
	}

	@Override
	public void addNamespaceDecls(final EbicsPrintStream ps) {
		ps.addNamespaceDecl("", version.getNamespace());
		ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	@Override
	public String name() {
		return "HVTResponseOrderData";
	}

	@Override
	protected void addAttributes(final EbicsPrintStream ps) {
		ps.addAttribute("xsi:schemaLocation", version.getOrdersSchemaLocation());
	}

	@Override
	public void printValue(final EbicsPrintStream ps) {
		// The count is printed from numOrderInfos and not from the list size, and printing with it
		// unset throws NullPointerException.
		numOrderInfos.printOut("NumOrderInfos", ps);
		ps.printOut("OrderInfo", getOrderInfos());
	}

	@Override
	protected EbicsElement createChild(final ElementParser parser, final String uri, final String localName,
			final String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
			if (localName.equals("NumOrderInfos") && parser.allowChild(0))
				return numOrderInfos = new IntegerElement();
			else if (localName.equals("OrderInfo") && parser.allowOrIsChild(1)) {
				// Parsed entries go straight into the list, and orderInfosE stays null on this
				// path.
				final HVTOrderInfo toReturn = new HVTOrderInfo();
				this.orderInfos.add(toReturn);
				return toReturn;
			}
		}
		return null;
	}

	@Override
	protected void endElement(final ElementParser parser) throws SAXException {
		parser.checkLastMandatory(1);
	}

	@Override
	protected void setAttributes(final EbicsAttributes attributes) throws SAXException {
		// The incoming schemaLocation is dropped because addAttributes writes it again from the
		// protocol version.
		attributes.ignore("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
	}

}
