/*
 * Holds the order data of an HIA request, with the same four children as the HCA request data:
 * authentication key info, encryption key info, partner ID and user ID. The version-only
 * constructor is for parsing, where createChild assigns each child as it arrives and endElement
 * ends the sequence. The full constructor is for building a message, which printValue writes after
 * the root gets its namespace declarations and schema location from the ProtocolVersion.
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

public class HIARequestOrderData extends EbicsRootElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Final and required by both addAttributes and addNamespaceDecls, so it must be non-null
	 * before printing.
	 */
	private final ProtocolVersion version;
	private AuthenticationPubKeyInfo authenticationPubKeyInfo;
	private EncryptionPubKeyInfo encryptionPubKeyInfo;
	private PartnerID partnerID;
	private UserID userID;

	public HIARequestOrderData(ProtocolVersion version) {
		this.version = version;
	}

	public HIARequestOrderData(ProtocolVersion protocolVersion,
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
		return "HIARequestOrderData";
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("xsi:schemaLocation", version.getOrdersSchemaLocation());
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri,
			String localName, String qName) throws SAXException {
		// Indices 0 to 3 give the child order AuthenticationPubKeyInfo, EncryptionPubKeyInfo,
		// PartnerID, UserID, the same order printValue uses; the created element is kept in its
		// field so the parsed result becomes readable through the getters.
		if (parser.isParentUri(uri)) {
			if (localName.equals("AuthenticationPubKeyInfo")
					&& parser.allowChild(0)) {
				return authenticationPubKeyInfo = new AuthenticationPubKeyInfo();
			}
			if (localName.equals("EncryptionPubKeyInfo")
					&& parser.allowChild(1)) {
				return encryptionPubKeyInfo = new EncryptionPubKeyInfo();
			}
			if (localName.equals("PartnerID") && parser.allowChild(2)) {
				return partnerID = new PartnerID();
			}
			if (localName.equals("UserID") && parser.allowChild(3)) {
				return userID = new UserID();
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// 3 is the index of UserID, the final child.
		parser.checkLastMandatory(3);
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		// Every child is dereferenced without a null check, so all four must have been supplied or
		// parsed.
		this.authenticationPubKeyInfo.printOut("AuthenticationPubKeyInfo", ps);
		this.encryptionPubKeyInfo.printOut("EncryptionPubKeyInfo", ps);
		this.partnerID.printOut("PartnerID", ps);
		this.userID.printOut("UserID", ps);
	}

	@Override
	public void addNamespaceDecls(EbicsPrintStream ps) {
		ps.addNamespaceDecl("", version.getNamespace());
		ps.addNamespaceDecl("ds","http://www.w3.org/2000/09/xmldsig#");
		ps.addNamespaceDecl("xsi","http://www.w3.org/2001/XMLSchema-instance");
	}

}
