/*
 * Carries an order's signing state only in attributes, so it extends EmptyElement and has no child
 * content. addAttributes writes the three values as text using Boolean.toString and
 * Integer.toString. setAttributes reads them back through the typed getters of EbicsAttributes.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EmptyElement;

import org.xml.sax.SAXException;

/**
 * Signing state of an order, in the attributes readyToBeSigned, NumSigRequired and NumSigDone.
 */
public class HVUSigningInfo extends EmptyElement {
	private static final long serialVersionUID = 1L;

	private boolean readyToBeSigned;
	private int numSigRequired;
	private int numSigDone;

	public HVUSigningInfo() {
	}

	public HVUSigningInfo(boolean readyToBeSigned, int numSigRequired, int numSigDone) {
		this.readyToBeSigned = readyToBeSigned;
		this.numSigRequired = numSigRequired;
		this.numSigDone = numSigDone;
	}

	public boolean isReadyToBeSigned() {
		return readyToBeSigned;
	}

	public int getNumSigRequired() {
		return numSigRequired;
	}

	public int getNumSigDone() {
		return numSigDone;
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		// Example: ready, 2 required and 1 done prints readyToBeSigned="true" NumSigRequired="2"
		// NumSigDone="1".
		ps.addAttribute("readyToBeSigned", Boolean.toString(readyToBeSigned));
		ps.addAttribute("NumSigRequired", Integer.toString(numSigRequired));
		ps.addAttribute("NumSigDone", Integer.toString(numSigDone));
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		// The attribute names must match those written in addAttributes exactly, case included.
		readyToBeSigned = attributes.getBoolean("readyToBeSigned");
		numSigRequired = attributes.getInt("NumSigRequired");
		numSigDone = attributes.getInt("NumSigDone");
	}
}
