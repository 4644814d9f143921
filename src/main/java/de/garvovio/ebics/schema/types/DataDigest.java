/*
 * Holds a Base64 digest plus the signature version it belongs to; the SignatureVersion attribute
 * exists only outside the H002 namespace, so H002 documents always read as A004.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;

import org.xml.sax.SAXException;

public class DataDigest extends Base64Element {

	private static final long serialVersionUID = 1L;
	private SignatureVersion signatureVersion;

	public DataDigest() {
		super();
	}

	public DataDigest(byte[] value, SignatureVersion signatureVersion) {
		super(value);
		this.signatureVersion = signatureVersion;
	}

	public SignatureVersion getSignatureVersion() {
		return signatureVersion;
	}

	@Override
	public void addAttributes(EbicsPrintStream ps) {
		// Checks the default namespace of the stream. For other versions the attribute's third
		// argument is false only for A004, the same default setAttributes applies when the
		// attribute is missing. signatureVersion must be non-null here.
		if (!ps.getNamespaceURI("").equals(ProtocolVersion.H002.getNamespace())) {
			ps.addAttribute("SignatureVersion", signatureVersion.getValue(), !signatureVersion.equals(SignatureVersion.A004));
		}
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		if (attributes.isParentUri(ProtocolVersion.H002.getNamespace())) {
			signatureVersion = SignatureVersion.A004;
		} else {
			final String signatureVersionValue = attributes.getValueWithDefault("SignatureVersion", "A004");
			signatureVersion = new SignatureVersion(signatureVersionValue);
		}
	}
}
