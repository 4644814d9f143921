/*
 * Base order entry with order type, optional file format, order ID, data size, signing info, a
 * repeatable list of signer entries and originator info. printValue writes these in a fixed
 * sequence, and createChild maps incoming element names back onto that sequence through position
 * indexes, so the two methods must change together. HVZOrderDetails reuses these fields but
 * overrides both methods to insert its own children, so any reordering here has to be repeated
 * there.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.IntegerElement;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class OrderDetails extends EbicsElement {
	private static final long serialVersionUID = 1L;
	
	protected OrderType orderType;
	protected FileFormat fileFormat;
	protected OrderID orderID;
	protected IntegerElement orderDataSize;
	protected HVUSigningInfo signingInfo;
	
	/**
	 * Created once per instance and final, so it is never null; parsing appends to it, and
	 * getSigners returns this same list.
	 */
	protected final List<SignerInfo> signers = new ArrayList<SignerInfo>();
	protected HVUOriginatorInfo originatorInfo;

	public OrderDetails() {
	}

	/**
	 * fileFormat is not a constructor argument and stays null unless setFileFormat is called.
	 */
	public OrderDetails(OrderType orderType, OrderID orderID, IntegerElement orderDataSize, HVUSigningInfo signingInfo, 
		HVUOriginatorInfo originatorInfo) {
		this.orderType = orderType;
		this.orderID = orderID;
		this.orderDataSize = orderDataSize;
		this.signingInfo = signingInfo;
		this.originatorInfo = originatorInfo;
	}

	public final IntegerElement getOrderDataSize() {
		return orderDataSize;
	}

	public final OrderID getOrderID() {
		return orderID;
	}

	public final OrderType getOrderType() {
		return orderType;
	}

	public final HVUOriginatorInfo getOriginatorInfo() {
		return originatorInfo;
	}

	public final List<SignerInfo> getSigners() {
		return signers;
	}

	public final HVUSigningInfo getSigningInfo() {
		return signingInfo;
	}

	public FileFormat getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(FileFormat fileFormat) {
		this.fileFormat = fileFormat;
	}
	
	@Override
	protected void printValue(EbicsPrintStream ps) {
		// orderType, orderID, orderDataSize, signingInfo and originatorInfo are dereferenced
		// directly and must be non-null here.
		orderType.printOut("OrderType", ps);
		ps.printOut("FileFormat", fileFormat);
		orderID.printOut("OrderID", ps);
		orderDataSize.printOut("OrderDataSize", ps);
		signingInfo.printOut("SigningInfo", ps);
		ps.printOut("SignerInfo", signers); 
		originatorInfo.printOut("OriginatorInfo", ps);
	}
	
	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
			// Positions are OrderType 0, FileFormat 1, OrderID 2, OrderDataSize 3, SigningInfo 4,
			// SignerInfo 5 and OriginatorInfo 6. FileFormat is recognised only for protocol
			// version 4 or later; in an older namespace it returns null like any unknown name.
			if (localName.equals("OrderType") && parser.allowChild(0))
				return orderType = new OrderType();
			else if (localName.equals("FileFormat") && ProtocolVersion.fromNameSpace(uri).getVersion() >= 4 && parser.allowChild(1))
				return fileFormat = new FileFormat();
			else if (localName.equals("OrderID") && parser.allowChild(0,2))
				return orderID = new OrderID();
			else if (localName.equals("OrderDataSize") && parser.allowChild(3)) 
				return orderDataSize = new IntegerElement();
			else if (localName.equals("SigningInfo") && parser.allowChild(4))
				return signingInfo = new HVUSigningInfo();
			else if (localName.equals("SignerInfo") && parser.allowOrIsChild(5)) {
				// Each SignerInfo occurrence adds one entry, keeping document order.
				SignerInfo toReturn = new SignerInfo();
				signers.add(toReturn);
				return toReturn;
			} else if (localName.equals("OriginatorInfo") && parser.allowChild(4,6))
				return originatorInfo = new HVUOriginatorInfo();
		}
		return null;
	}
	
	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// 6 is the position of OriginatorInfo.
		parser.checkLastMandatory(6);
	}
}
