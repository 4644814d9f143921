/*
 * Holds the order data of an HCA request: an authentication key info, an encryption key info, a
 * partner ID and a user ID, under a root element whose namespace and schema location come from the
 * given ProtocolVersion. For output, the five-argument constructor fills every child, and
 * printValue writes them in a fixed order after addNamespaceDecls and addAttributes supply the
 * root declarations. For input, the one-argument constructor leaves the children null, createChild
 * creates and stores each one as the parser reaches it, and endElement closes the sequence.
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

public class HCARequestOrderData extends EbicsRootElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Final and set by both constructors; addAttributes and addNamespaceDecls both read it when
	 * printing.
	 */
	private final ProtocolVersion version;
	private AuthenticationPubKeyInfo authenticationPubKeyInfo;
	private EncryptionPubKeyInfo encryptionPubKeyInfo;
	private PartnerID partnerID;
	private UserID userID;

	public HCARequestOrderData(ProtocolVersion version) {
		this.version = version;
	}

	public HCARequestOrderData(ProtocolVersion protocolVersion,
			AuthenticationPubKeyInfo authenticationPubKeyInfo,
			EncryptionPubKeyInfo encryptionPubKeyInfo, PartnerID partnerID,
			UserID userID) {
		this.version = protocolVersion;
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
		return "HCARequestOrderData";
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("xsi:schemaLocation", version.getOrdersSchemaLocation());
	}

	/**
	 * All four children must be set, since none is checked for null; an instance made with the
	 * one-argument constructor must be parsed before it is printed.
	 */
	@Override
	public void printValue(EbicsPrintStream ps) {
		this.authenticationPubKeyInfo.printOut("AuthenticationPubKeyInfo", ps);
		this.encryptionPubKeyInfo.printOut("EncryptionPubKeyInfo", ps);
		this.partnerID.printOut("PartnerID", ps);
		this.userID.printOut("UserID", ps);
	}

	@Override
	public void addNamespaceDecls(EbicsPrintStream ps) {
		// The default namespace comes from the protocol version, while the ds and xsi prefixes are
		// fixed; xsi must be declared because addAttributes writes xsi:schemaLocation.
		ps.addNamespaceDecl("", version.getNamespace());
		ps.addNamespaceDecl("ds", "http://www.w3.org/2000/09/xmldsig#");
		ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri,
			String localName, String qName) throws SAXException {
		// Child indices 0 to 3 follow the order in which printValue writes the children. Each new
		// child is stored in its field before it is returned, so the getters see what the parser
		// fills in; other names or namespaces yield null.
		if (parser.isParentUri(uri)) {
			if (localName.equals("AuthenticationPubKeyInfo")
					&& parser.allowChild(0)) {
				return this.authenticationPubKeyInfo = new AuthenticationPubKeyInfo();
			}
			if (localName.equals("EncryptionPubKeyInfo")
					&& parser.allowChild(1)) {
				return this.encryptionPubKeyInfo = new EncryptionPubKeyInfo();
			}
			if (localName.equals("PartnerID") && parser.allowChild(2)) {
				return this.partnerID = new PartnerID();
			}
			if (localName.equals("UserID") && parser.allowChild(3)) {
				return this.userID = new UserID();
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// 3 is the index of UserID, the last child in the sequence.
		parser.checkLastMandatory(3);
	}
}
