package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.IntegerElement;

import org.xml.sax.SAXException;

/**
 * Receipt of a download: 0 when it was taken over, 1 when not.
 */
public class ReceiptCode extends IntegerElement {

	private static final long serialVersionUID = 1L;

	public ReceiptCode() {
	}

	public ReceiptCode(boolean positive) {
		super(positive ? 0 : 1);
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		checkMinInclusive(0);
		checkMaxInclusive(1);
	}
}
