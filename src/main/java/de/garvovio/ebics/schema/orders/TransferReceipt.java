/*
 * Holds the ReceiptCode sent to end a download, with a fixed authenticate attribute. addAttributes
 * always writes authenticate="true", and setAttributes checks the parsed value against it. The
 * single child is created at position 0, and endElement requires it.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.ReceiptCode;

import org.xml.sax.SAXException;

/**
 * Receipt of a download, marked authenticate="true": its ReceiptCode.
 */
public class TransferReceipt extends EbicsElement {
	private static final long serialVersionUID = 1L;

	private ReceiptCode receiptCode;

	public TransferReceipt() {
	}

	public TransferReceipt(ReceiptCode receiptCode) {
		this.receiptCode = receiptCode;
	}

	public ReceiptCode getReceiptCode() {
		return receiptCode;
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("authenticate", "true");
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		attributes.checkFixed("authenticate", "true");
	}

	@Override
	protected void printValue(EbicsPrintStream ps) {
		// receiptCode must be set, by the constructor or by parsing, before printing.
		receiptCode.printOut("ReceiptCode", ps);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		// Only a ReceiptCode tag in the parent's namespace is accepted; any other tag returns
		// null.
		if (parser.isParentUri(uri) && localName.equals("ReceiptCode") && parser.allowChild(0))
			return receiptCode = new ReceiptCode();
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		parser.checkLastMandatory(0);
	}
}
