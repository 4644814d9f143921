/*
 * Holds the parameters that name one order by partner, order type and order ID, plus an optional
 * file format. printValue writes them as PartnerID, OrderType, FileFormat, OrderID, and
 * createChild reads them back in the same order. It accepts FileFormat only when the namespace
 * maps to protocol version 4 or higher.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import org.xml.sax.SAXException;

public class HVDOrderParams extends EbicsElement {

	private static final long serialVersionUID = 1L;
	private PartnerID partnerID;
	private OrderType orderType;
	private OrderID orderID;
	/**
	 * Not set by either constructor; it comes from setFileFormat or from parsing.
	 */
	private FileFormat fileFormat;

	public HVDOrderParams() {
	}

	public HVDOrderParams(PartnerID partnerID, OrderType orderType, OrderID orderID) {
		this.partnerID = partnerID;
		this.orderType = orderType;
		this.orderID = orderID;
	}

	public OrderID getOrderID() {
		return orderID;
	}

	public OrderType getOrderType() {
		return orderType;
	}

	public PartnerID getPartnerID() {
		return partnerID;
	}

	public FileFormat getFileFormat() {
		return fileFormat;
	}
	public void setFileFormat(FileFormat fileFormat) {
		this.fileFormat = fileFormat;
	}
	
	@Override
	public void printValue(EbicsPrintStream ps) {
		partnerID.printOut("PartnerID", ps);
		orderType.printOut("OrderType", ps);
		// Unlike the other children, this is written through the stream instead of on the element
		// itself.
		ps.printOut("FileFormat", fileFormat);
		orderID.printOut("OrderID", ps);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		if (!parser.isParentUri(uri)) return null;
		if (localName.equals("PartnerID") && parser.allowChild(0)) {
			return partnerID = new PartnerID();
		}
		if (localName.equals("OrderType") && parser.allowChild(1)) {
			return orderType = new OrderType();
		}
		// The version test comes before allowChild(2), so in a namespace below version 4 a
		// FileFormat tag falls through and the element yields null.
		if (localName.equals("FileFormat") && ProtocolVersion.fromNameSpace(uri).getVersion() >= 4 && parser.allowChild(2)) {
			return fileFormat = new FileFormat();
		}
		// Both 1 and 3 are passed because OrderID follows OrderType directly when FileFormat is
		// absent, or follows FileFormat at index 2.
		if (localName.equals("OrderID") && parser.allowChild(1, 3)) {
			return orderID = new OrderID();
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// Index 3 is OrderID, the last child.
		parser.checkLastMandatory(3);
	}

}
