/*
 * Describes one order type as an element with OrderType, optional FileFormat, TransferType,
 * optional OrderFormat, Description and NumSigRequired. printValue writes these in sequence, and
 * createChild reads them back by position, accepting FileFormat only for protocol version 4 or
 * later. NumSigRequired defaults to a shared zero element and is written only when positive.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.IntegerElement;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.OrderDescription;
import de.garvovio.ebics.schema.types.OrderFormat;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.TransferType;

import org.xml.sax.SAXException;

public class OrderInfo extends EbicsElement {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared default for numSigRequired across all instances, so the field is never null after
	 * either constructor.
	 */
	private static final IntegerElement ZERO = new IntegerElement(0L);
	
	private OrderType orderType;

	private FileFormat fileFormat;

	private TransferType transferType;

	private OrderFormat orderFormat;

	private OrderDescription description;

	private IntegerElement numSigRequired;
	
	public OrderInfo() {
		numSigRequired = ZERO;
	}

	public OrderInfo(OrderType orderType, TransferType transferType, OrderFormat orderFormat,
		OrderDescription description, IntegerElement numSigRequired) {
		this.orderType = orderType;
		this.transferType = transferType;
		this.orderFormat = orderFormat;
		this.description = description;
		// A null count becomes ZERO; for example, passing null here makes printValue omit
		// NumSigRequired.
		this.numSigRequired = (numSigRequired != null) ? numSigRequired : ZERO;
	}

	public OrderDescription getDescription() {
		return description;
	}

	public IntegerElement getNumSigRequired() {
		return numSigRequired;
	}
	
	public OrderFormat getOrderFormat() {
		return orderFormat;
	}
	
	public OrderType getOrderType() {
		return orderType;
	}
	
	public TransferType getTransferType() {
		return transferType;
	}
	
	public FileFormat getFileFormat() {
		return fileFormat;
	}
	
	public void setFileFormat(FileFormat fileFormat) {
		this.fileFormat = fileFormat;
	}
	
	
	@Override
	public void printValue(EbicsPrintStream ps) {
		// orderType, transferType and description are dereferenced directly and must be set.
		// NumSigRequired is written only above zero, so 0 and the default are left out while a
		// count of 2 is written.
		orderType.printOut("OrderType", ps);
		ps.printOut("FileFormat", fileFormat);
		transferType.printOut("TransferType", ps);
		if (orderFormat != null) orderFormat.printOut("OrderFormat", ps);
		description.printOut("Description", ps);
		if (numSigRequired.intValue() > 0) numSigRequired.printOut("NumSigRequired", ps);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
			// Positions are OrderType 0, FileFormat 1, TransferType 2, OrderFormat 3, Description
			// 4 and NumSigRequired 5. Parsing NumSigRequired replaces the shared ZERO with a fresh
			// element.
			if (localName.equals("OrderType") && parser.allowChild(0)) {
				return orderType = new OrderType();
			} else if (localName.equals("FileFormat") && ProtocolVersion.fromNameSpace(uri).getVersion() >= 4 
					&& parser.allowChild(1)) {
				return fileFormat = new FileFormat();
			} else if (localName.equals("TransferType") && parser.allowChild(0,2)) {
				return transferType = new TransferType();
			} else if (localName.equals("OrderFormat") && parser.allowChild(3)) {
				return orderFormat = new OrderFormat();
			} else if (localName.equals("Description") && parser.allowChild(2,4)) {
				return description = new OrderDescription();
			} else if (localName.equals("NumSigRequired") && parser.allowChild(5)) {
				return numSigRequired = new IntegerElement();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// 4 is the position of Description; NumSigRequired after it is optional.
		parser.checkLastMandatory(4);
	}
	

}
