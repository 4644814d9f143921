/*
 * String element limited to three phase values. The shared constants serve for writing, and
 * parsing compares the condensed text with each of them.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import org.xml.sax.SAXException;

/**
 * Phase of a transaction; only the three constants' values are accepted when parsing.
 */
public class TransactionPhase extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	/**
	 * The field name and the written value are spelled differently: INITIALIZATION writes
	 * "Initialisation".
	 */
	public static final TransactionPhase INITIALIZATION = new TransactionPhase("Initialisation");

	public static final TransactionPhase TRANSFER = new TransactionPhase("Transfer");

	public static final TransactionPhase RECEIPT = new TransactionPhase("Receipt");

	public TransactionPhase() {
		super();
	}

	private TransactionPhase(String value) {
		super(value);
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		value = ((StringParser) parser).getCondensed();
		// The check uses the inherited equals against each constant. A value such as "Init"
		// matches none of the three and ends the parse with a SAXException that quotes it.
		if (!equals(INITIALIZATION) && !equals(TRANSFER) && !equals(RECEIPT))
			throw new SAXException("Illegal transaction phase '" + value + "'");
	}
}
