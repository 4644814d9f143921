/*
 * Extends an order's originator data with the signer's authorisation level, kept in a private
 * Permission child after Timestamp. printValue and createChild first defer to HVUOriginatorInfo
 * for positions 0 to 3, and only then handle Permission at 4. endElement replaces the parent's
 * check, so Permission is also required.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.ebics.schema.types.UserID;

import org.xml.sax.SAXException;

/**
 * Who signed an order: the children of HVUOriginatorInfo, then Permission (4) whose
 * AuthorisationLevel attribute gives the signer's class.
 */
public class SignerInfo extends HVUOriginatorInfo {
	private static final long serialVersionUID = 1L;

	private Permission permission;

	public SignerInfo() {
	}

	public SignerInfo(PartnerID partnerID, UserID userID, SimpleStringElement name, TimeStamp timestamp, String authorisationLevel) {
		super(partnerID, userID, name, timestamp);
		this.permission = new Permission(authorisationLevel);
	}

	public String getAuthorisationLevel() {
		// permission is null until the five-argument constructor or parsing sets it, so this
		// getter needs one of those first.
		return permission.authorisationLevel;
	}

	@Override
	protected void printValue(EbicsPrintStream ps) {
		super.printValue(ps);
		permission.printOut("Permission", ps);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		EbicsElement e = super.createChild(parser, uri, localName, qName);
		// A child the superclass accepts is returned at once, so Permission is tried only for tags
		// the superclass does not know.
		if (e != null)
			return e;
		if (parser.isParentUri(uri) && localName.equals("Permission") && parser.allowChild(4))
			return permission = new Permission();
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		parser.checkLastMandatory(4);
	}

	/**
	 * An empty element whose only data is the AuthorisationLevel attribute, which is read as
	 * mandatory during parsing.
	 */
	private static class Permission extends EbicsElement {
		private static final long serialVersionUID = 1L;
		private String authorisationLevel;

		Permission() {
		}

		Permission(String authorisationLevel) {
			this.authorisationLevel = authorisationLevel;
		}

		@Override
		protected void addAttributes(EbicsPrintStream ps) {
			ps.addAttribute("AuthorisationLevel", authorisationLevel);
		}

		@Override
		protected void setAttributes(EbicsAttributes attributes) throws SAXException {
			authorisationLevel = attributes.getMandatoryValue("AuthorisationLevel");
		}
	}
}
