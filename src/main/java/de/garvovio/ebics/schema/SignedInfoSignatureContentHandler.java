package de.garvovio.ebics.schema;

import org.xml.sax.Attributes;

/**
 * Digest over the canonical ds:SignedInfo, the value the authentication signature signs. Feed it
 * the whole document, so the namespaces in scope are written on SignedInfo as in the received XML.
 */
public class SignedInfoSignatureContentHandler extends SignatureContentHandler {

	public SignedInfoSignatureContentHandler() {
	}

	@Override
	protected boolean startDigest(String namespaceURI, String localName, String qName, Attributes atts) {
		return EbicsAttributes.SIGNATURE_NS.equals(namespaceURI) && "SignedInfo".equals(localName);
	}
}
