/*
 * String element for the transfer direction. The private constructor limits the named values to
 * the two constants, and the public one serves parsing.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import org.xml.sax.SAXException;

/**
 * Direction of an order; only the two constants' values are accepted when parsing.
 */
public class TransferType extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	public static final TransferType UPLOAD = new TransferType("Upload");

	public static final TransferType DOWNLOAD = new TransferType("Download");

	public TransferType() {
		super();
	}

	private TransferType(String value) {
		super(value);
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		value = ((StringParser) parser).getCondensed();
		// Parsed text that equals neither constant under the inherited equals ends the parse with
		// a SAXException quoting the rejected value.
		if (!equals(UPLOAD) && !equals(DOWNLOAD))
			throw new SAXException("Illegal transfer type '" + value + "'");
	}
}
