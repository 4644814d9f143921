/*
 * Base64 digest element with Version and Algorithm attributes, set by the three-argument
 * constructor for writing or read in setAttributes when parsing, and readable through the two
 * getters.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;

import org.xml.sax.SAXException;

/**
 * Digest of an encryption key, with the mandatory Version and Algorithm attributes.
 */
public class EncryptionPubKeyDigest extends Base64Element {

	private static final long serialVersionUID = 1L;
	private String algorithm;
	private EncryptionVersion version;

	public EncryptionPubKeyDigest() {
		super();
	}

	public EncryptionPubKeyDigest(byte[] value, String algorithm, EncryptionVersion version) {
		super(value);
		this.algorithm = algorithm;
		this.version = version;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public EncryptionVersion getVersion() {
		return version;
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("Version", version.getValue());
		ps.addAttribute("Algorithm", algorithm);
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		// The new EncryptionVersion is assigned to the field and then filled by setMandatoryValue,
		// so getVersion returns the parsed value, which must be E followed by three digits.
		attributes.setMandatoryValue("Version", version = new EncryptionVersion());
		algorithm = attributes.getMandatoryValue("Algorithm");
	}
}
