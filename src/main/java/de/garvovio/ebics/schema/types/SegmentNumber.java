package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.IntegerElement;

import org.xml.sax.SAXException;

/**
 * Number of a segment, counted from 1, with the lastSegment flag.
 */
public class SegmentNumber extends IntegerElement {

	private static final long serialVersionUID = 1L;
	private boolean lastSegment;

	public SegmentNumber() {
	}

	public SegmentNumber(long value, boolean lastSegment) {
		super(value);
		this.lastSegment = lastSegment;
	}

	public boolean isLastSegment() {
		return lastSegment;
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("lastSegment", Boolean.toString(lastSegment));
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		// A missing flag reads as false; FileTransfer copes with a server that never sets it.
		lastSegment = attributes.getBoolean("lastSegment", false);
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		checkMinInclusive(1);
	}
}
