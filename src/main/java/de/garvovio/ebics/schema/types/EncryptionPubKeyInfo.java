/*
 * Extends the public key info element with an EncryptionVersion child, written after the
 * superclass content and parsed into child slot 2. createChild gives the superclass the first
 * chance at every child element. It accepts EncryptionVersion from the parent namespace only when
 * the superclass returns null. endElement passes slot 2 to checkLastMandatory.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;

import org.xml.sax.SAXException;

public class EncryptionPubKeyInfo extends PubKeyInfo {

	private static final long serialVersionUID = 1L;
	private EncryptionVersion encryptionVersion;

	public EncryptionPubKeyInfo() {
		super();
	}

	public EncryptionPubKeyInfo(PubKeyValue pubKeyValue, EncryptionVersion encryptionVersion) {
		super(pubKeyValue);
		this.encryptionVersion = encryptionVersion;
	}

	public EncryptionVersion getEncryptionVersion() {
		return encryptionVersion;
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		super.printValue(ps);
		// encryptionVersion is set only by the two-argument constructor or by parsing; otherwise
		// this call throws NullPointerException.
		encryptionVersion.printOut("EncryptionVersion", ps);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName)
			throws SAXException {
		final EbicsElement e = super.createChild(parser, uri, localName, qName);
		if (e != null) {
			return e;
		}
		if (parser.isParentUri(uri)) {
			if (localName.equals("EncryptionVersion") && parser.allowChild(2)) {
				return encryptionVersion = new EncryptionVersion();
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		parser.checkLastMandatory(2);
	}
}
