/*
 * Base64 element whose only addition is the fixed authenticate attribute, written on output and
 * checked on parse.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;

import org.xml.sax.SAXException;

/**
 * Compressed (and usually encrypted) user signature; the XML carries authenticate="true".
 */
public class SignatureData extends Base64Element {

	private static final long serialVersionUID = 1L;

	public SignatureData() {
		super();
	}

	public SignatureData(byte[] value) {
		super(value);
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("authenticate", "true");
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		// Parsing fails unless authenticate carries the fixed value true. The bytes themselves are
		// handled by the Base64 parent.
		attributes.checkFixed("authenticate", "true");
	}
}
