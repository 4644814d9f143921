/*
 * Element with two ordered children, the key digest and the Base64 transaction key. Parsing
 * creates each child in createChild and checks at the end that both are there. Writing prints them
 * in the same order inside an element that carries authenticate="true".
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;

import org.xml.sax.SAXException;

/**
 * DataEncryptionInfo: the digest of the receiver's encryption key (0) and the transaction key
 * encrypted for it (1). The XML carries authenticate="true".
 */
public class DataEncryption extends EbicsElement {

	private static final long serialVersionUID = 1L;
	private EncryptionPubKeyDigest encryptionPubKeyDigest;
	private Base64Element transactionKey;

	public DataEncryption() {
	}

	public DataEncryption(EncryptionPubKeyDigest encryptionPubKeyDigest, Base64Element transactionKey) {
		this.encryptionPubKeyDigest = encryptionPubKeyDigest;
		this.transactionKey = transactionKey;
	}

	public EncryptionPubKeyDigest getEncryptionPubKeyDigest() {
		return encryptionPubKeyDigest;
	}

	public Base64Element getTransactionKey() {
		return transactionKey;
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("authenticate", "true");
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		// Parsing fails unless authenticate has the fixed value true, the value addAttributes
		// writes.
		attributes.checkFixed("authenticate", "true");
	}

	@Override
	protected void printValue(EbicsPrintStream ps) {
		// The digest is printed before the transaction key, the same order that createChild
		// enforces when reading.
		encryptionPubKeyDigest.printOut("EncryptionPubKeyDigest", ps);
		transactionKey.printOut("TransactionKey", ps);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String name) throws SAXException {
		// Only children in the parent's namespace match. allowChild with indices 0 and 1 keeps
		// them in order, and an unknown or out-of-order child gets null.
		if (parser.isParentUri(uri)) {
			if (localName.equals("EncryptionPubKeyDigest") && parser.allowChild(0))
				return encryptionPubKeyDigest = new EncryptionPubKeyDigest();
			if (localName.equals("TransactionKey") && parser.allowChild(1))
				return transactionKey = new Base64Element();
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// Index 1 as the last mandatory child makes both the digest and the transaction key
		// required.
		parser.checkLastMandatory(1);
	}
}
