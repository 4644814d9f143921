package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.types.PartnerID;

import org.xml.sax.SAXException;

/**
 * An order signature in the H002 form: the signature file in base64, the signer's partner in the
 * PartnerID attribute.
 */
public class OrderSignature extends Base64Element {
	private static final long serialVersionUID = 1L;

	private PartnerID partnerID;

	public OrderSignature() {
	}

	public OrderSignature(byte[] value, PartnerID partnerID) {
		super(value);
		this.partnerID = partnerID;
	}

	public PartnerID getPartnerID() {
		return partnerID;
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("PartnerID", partnerID);
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		attributes.setMandatoryValue("PartnerID", partnerID = new PartnerID());
	}
}
