/*
 * Holds an RSA key value and an optional time stamp. The constructor sets only the key for
 * writing, while parsing builds both children in createChild, in index order.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.signature.RSAKeyValue;

import org.xml.sax.SAXException;

/**
 * Public key value: ds:RSAKeyValue (0) and an optional TimeStamp (1).
 */
public class PubKeyValue extends EbicsElement {

	private static final long serialVersionUID = 1L;
	private RSAKeyValue rsaKeyValue;
	private TimeStamp timeStamp;

	public PubKeyValue() {
	}

	public PubKeyValue(RSAKeyValue rsaKeyValue) {
		this.rsaKeyValue = rsaKeyValue;
	}

	public RSAKeyValue getRSAKeyValue() {
		return rsaKeyValue;
	}

	@Override
	protected void printValue(EbicsPrintStream ps) {
		rsaKeyValue.printOut("ds:RSAKeyValue", ps);
		// The time stamp is set only by parsing, so it is passed to the stream's printOut instead
		// of being called on directly.
		ps.printOut("TimeStamp", timeStamp);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String name) throws SAXException {
		// The key is matched in the XML signature namespace and the time stamp in the parent's
		// namespace. allowChild with 0 and 1 keeps that order.
		if (EbicsAttributes.SIGNATURE_NS.equals(uri) && "RSAKeyValue".equals(localName) && parser.allowChild(0))
			return rsaKeyValue = new RSAKeyValue();
		if (parser.isParentUri(uri) && "TimeStamp".equals(localName) && parser.allowChild(1))
			return timeStamp = new TimeStamp();
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// Index 0 as the last mandatory child makes the key required and leaves the time stamp
		// optional.
		parser.checkLastMandatory(0);
	}
}
