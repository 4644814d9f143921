/*
 * Holds the order data of an HSA request as a root XML element with four children: authentication
 * key info, encryption key info, partner ID and user ID. The full constructor prepares an instance
 * for output through printValue, which writes the children in that fixed order. The one-argument
 * constructor prepares an instance for parsing, where createChild fills the fields as tags arrive
 * and endElement checks the sequence at the close. The version decides the default namespace and
 * the schema location.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.UserID;

import org.xml.sax.SAXException;

public class HSARequestOrderData extends EbicsRootElement {

	private static final long serialVersionUID = 1L;
	private final ProtocolVersion version;
	/**
	 * All four children start out null with the one-argument constructor and are set only by
	 * createChild.
	 */
	private AuthenticationPubKeyInfo authenticationPubKeyInfo;
	private EncryptionPubKeyInfo encryptionPubKeyInfo;
	private PartnerID partnerID;
	private UserID userID;

	public HSARequestOrderData(ProtocolVersion version) {
		this.version = version;
		}

	public HSARequestOrderData(ProtocolVersion version, AuthenticationPubKeyInfo authenticationPubKeyInfo
			, EncryptionPubKeyInfo encryptionPubKeyInfo, PartnerID partnerID, UserID userID) {
		this.version = version;
		this.authenticationPubKeyInfo = authenticationPubKeyInfo;
		this.encryptionPubKeyInfo = encryptionPubKeyInfo;
		this.partnerID = partnerID;
		this.userID = userID;
	}

	public AuthenticationPubKeyInfo getAuthenticationPubKeyInfo() {
		return authenticationPubKeyInfo;
	}
	
	public EncryptionPubKeyInfo getEncryptionPubKeyInfo() {
		return encryptionPubKeyInfo;
	}
	
	public PartnerID getPartnerID() {
		return partnerID;
	}
	
	public UserID getUserID() {
		return userID;
	}
	
	@Override
	public String name() {
		return "HSARequestOrderData";
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
	      ps.addAttribute("xsi:schemaLocation", version.getOrdersSchemaLocation());
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		// Every field must be non-null here, and the call order fixes the child order in the
		// output.
		authenticationPubKeyInfo.printOut("AuthenticationPubKeyInfo", ps);
		encryptionPubKeyInfo.printOut("EncryptionPubKeyInfo", ps);
		partnerID.printOut("PartnerID", ps);
		userID.printOut("UserID", ps);
	}

	@Override
	public void addNamespaceDecls(EbicsPrintStream ps) {
		ps.addNamespaceDecl("", version.getNamespace());
		// Also binds the ds prefix to the XML Signature namespace, alongside the default and xsi
		// prefixes.
		ps.addNamespaceDecl("ds", "http://www.w3.org/2000/09/xmldsig#");
		ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	@Override
	protected EbicsElement createChild(final ElementParser parser, final String uri, final String localName, final String qName)
	throws SAXException {
		if (parser.isParentUri(uri)) {
			// The indexes 0 to 3 match the print order in printValue, and the else-if chain stops
			// at the first matching name. A child in another namespace or with an unknown name
			// yields null.
			if (localName.equals("AuthenticationPubKeyInfo") && parser.allowChild(0)) {
				return authenticationPubKeyInfo = new AuthenticationPubKeyInfo();
			}
			else if (localName.equals("EncryptionPubKeyInfo") && parser.allowChild(1)) {
				return encryptionPubKeyInfo = new EncryptionPubKeyInfo();
			}
			else if (localName.equals("PartnerID") && parser.allowChild(2)) {
				return partnerID = new PartnerID();
			}
			else if (localName.equals("UserID") && parser.allowChild(3)) {
				return userID = new UserID();
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// Index 3 is UserID, the last of the four children.
		parser.checkLastMandatory(3);
	}
}
