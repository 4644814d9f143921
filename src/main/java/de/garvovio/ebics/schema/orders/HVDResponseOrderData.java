/*
 * Holds the order data of an HVD response as a root XML element: a data digest, a display file,
 * two availability flags, an order data size and any number of signer infos. printValue writes
 * these in that order, and createChild reads them back in the same order. Each single child is
 * stored in its own field, while each SignerInfo tag appends a new entry to the list. endElement
 * checks that the sequence up to OrderDetailsAvailable is complete.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.BooleanElement;
import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.IntegerElement;
import de.garvovio.ebics.schema.types.DataDigest;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class HVDResponseOrderData extends EbicsRootElement {

	private static final long serialVersionUID = 1L;
	private final ProtocolVersion version;
	private DataDigest dataDigest;
	private Base64Element displayFile;
	private BooleanElement orderDataAvailable;
	private IntegerElement orderDataSize;
	private BooleanElement orderDetailsAvailable;
	/**
	 * Final and created empty, so it is never null; it stays empty when the response has no
	 * signers.
	 */
	private final List<SignerInfo> signerInfos = new ArrayList<SignerInfo>();

	public HVDResponseOrderData(ProtocolVersion version) {
		this.version = version;
	}

	public HVDResponseOrderData(ProtocolVersion version, DataDigest dataDigest, Base64Element displayFile,
			BooleanElement orderDataAvailable, IntegerElement orderDataSize, BooleanElement orderDetailsAvailable) {
		this.version = version;
		this.dataDigest = dataDigest;
		this.displayFile = displayFile;
		this.orderDataAvailable = orderDataAvailable;
		this.orderDataSize = orderDataSize;
		this.orderDetailsAvailable = orderDetailsAvailable;
	}

	public DataDigest getDataDigest() {
		return dataDigest;
	}

	public Base64Element getDisplayFile() {
		return displayFile;
	}

	public BooleanElement getOrderDataAvailable() {
		return orderDataAvailable;
	}

	public IntegerElement getOrderDataSize() {
		return orderDataSize;
	}

	public BooleanElement getOrderDetailsAvailable() {
		return orderDetailsAvailable;
	}

	/**
	 * Returns the live list, so adding to it changes what printValue writes.
	 */
	public List<SignerInfo> getSignerInfos() {
		return signerInfos;
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("xsi:schemaLocation", version.getOrdersSchemaLocation());
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		dataDigest.printOut("DataDigest", ps);
		displayFile.printOut("DisplayFile", ps);
		orderDataAvailable.printOut("OrderDataAvailable", ps);
		orderDataSize.printOut("OrderDataSize", ps);
		orderDetailsAvailable.printOut("OrderDetailsAvailable", ps);
		// The list is written in its insertion order, which for parsed data is document order, so
		// repeated SignerInfo elements round-trip unchanged.
		ps.printOut("SignerInfo", signerInfos);
	}

	@Override
	public void addNamespaceDecls(EbicsPrintStream ps) {
		ps.addNamespaceDecl("", version.getNamespace());
		ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	@Override
	public String name() {
		return "HVDResponseOrderData";
	}

	@Override
	protected EbicsElement createChild(final ElementParser parser, final String uri, final String localName, final String qName)
	throws SAXException {
		if (parser.isParentUri(uri)) {
			if (localName.equals("DataDigest") && parser.allowChild(0)) {
				return dataDigest = new DataDigest();
			}
			if (localName.equals("DisplayFile") && parser.allowChild(1)) {
				return displayFile = new Base64Element();
			}
			if (localName.equals("OrderDataAvailable") && parser.allowChild(2)) {
				return orderDataAvailable = new BooleanElement();
			}
			if (localName.equals("OrderDataSize") && parser.allowChild(3)) {
				return orderDataSize = new IntegerElement();
			}
			if (localName.equals("OrderDetailsAvailable") && parser.allowChild(4)) {
				return orderDetailsAvailable = new BooleanElement();
			}
			// allowOrIsChild is used only for this repeated child, so index 5 can occur several
			// times. For example, three SignerInfo tags create three objects, each added to the
			// list before it is returned for parsing.
			if (localName.equals("SignerInfo") && parser.allowOrIsChild(5)) {
				SignerInfo toReturn = new SignerInfo();
				signerInfos.add(toReturn);
				return toReturn;
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// Index 4 is OrderDetailsAvailable, the last single child; SignerInfo entries at index 5
		// follow it.
		parser.checkLastMandatory(4);
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes)
	throws SAXException {
		// The schema location is written from the version on output and discarded on input.
		attributes.ignore("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
	}
}
