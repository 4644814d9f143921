package de.garvovio.ebics.schema;

import org.xml.sax.Attributes;

/**
 * Digest for the EBICS authentication signature (X001/X002): the canonical form of every element
 * with authenticate="true" (and its content), in document order, in one digest. Feed it the whole
 * request or response, printed through an EbicsPrintStream or parsed through an EbicsHandler.
 */
public class EbicsSignatureContentHandler extends SignatureContentHandler {

	public EbicsSignatureContentHandler() {
	}

	@Override
	protected boolean startDigest(String namespaceURI, String localName, String qName, Attributes atts) {
		String s = atts.getValue("", "authenticate");
		return "true".equals(s) || "1".equals(s);
	}
}
