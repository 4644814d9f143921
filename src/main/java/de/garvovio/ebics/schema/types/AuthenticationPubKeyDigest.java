/*
 * Base64 digest element that adds the Version and Algorithm attributes: the three-argument
 * constructor fills them for writing, while parsing reads them back in setAttributes.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;

import org.xml.sax.SAXException;

/**
 * Digest of an authentication key, with the mandatory Version and Algorithm attributes.
 */
public class AuthenticationPubKeyDigest extends Base64Element {

	private static final long serialVersionUID = 1L;
	private String algorithm;
	private AuthenticationVersion version;

	public AuthenticationPubKeyDigest() {
		super();
	}

	public AuthenticationPubKeyDigest(byte[] value, String algorithm, AuthenticationVersion version) {
		super(value);
		this.algorithm = algorithm;
		this.version = version;
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("Version", version.getValue());
		ps.addAttribute("Algorithm", algorithm);
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		// A fresh AuthenticationVersion is stored in the field and handed to setMandatoryValue to
		// fill, so the field ends up holding the parsed version; its own check admits only X
		// followed by three digits.
		attributes.setMandatoryValue("Version", version = new AuthenticationVersion());
		algorithm = attributes.getMandatoryValue("Algorithm");
	}
}
