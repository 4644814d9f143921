/*
 * Models the HCS order data root element, which carries a user's authentication, encryption and
 * signature public keys together with partner and user IDs. The caller fixes the protocol version
 * at construction, and that version supplies the default namespace and the schema location written
 * on output. Four children are read from the version's namespace and the signature key from the
 * S001 namespace. The indexes passed to the parser follow the field order 0 to 4 that printValue
 * also uses.
 */
package de.garvovio.ebics.schema.h003;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.s001.SignaturePubKeyInfoType;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.UserID;

import org.xml.sax.SAXException;

/**
 * EBICS HCS order data element that deals with keys change.
 */
public class HCSRequestOrderData extends EbicsRootElement {
	private static final long serialVersionUID = 1L;

	private AuthenticationPubKeyInfo authenticationPubKeyInfo; // 0
	private EncryptionPubKeyInfo encryptionPubKeyInfo; // 1
	/**
	 * This child lives in the S001 namespace, so it is parsed from that URI and printed with the
	 * esig prefix.
	 */
	private SignaturePubKeyInfoType signaturePubKeyInfo; // 2
	private PartnerID partnerID; // 3
	private UserID userID; // 4

	/**
	 * It is final and set only by the constructors, and addAttributes and addNamespaceDecls both
	 * call methods on it.
	 */
	private final ProtocolVersion version;

	public HCSRequestOrderData(ProtocolVersion version) {
		this.version = version;
	}

	public HCSRequestOrderData(ProtocolVersion version, AuthenticationPubKeyInfo authenticationPubKeyInfo, EncryptionPubKeyInfo encryptionPubKeyInfo, SignaturePubKeyInfoType signaturePubKeyInfo, PartnerID partnerID, UserID userID) {
		this.version = version;
		this.authenticationPubKeyInfo = authenticationPubKeyInfo;
		this.encryptionPubKeyInfo = encryptionPubKeyInfo;
		this.signaturePubKeyInfo = signaturePubKeyInfo;
		this.partnerID = partnerID;
		this.userID = userID;
	}

	/**
	 * Returns the authentication public key info.
	 *
	 * @return the authentication public key info
	 */
	public AuthenticationPubKeyInfo getAuthenticationPubKeyInfo() {
		return authenticationPubKeyInfo;
	}

	/**
	 * Returns the encryption public key info.
	 *
	 * @return the encryption public key info
	 */
	public EncryptionPubKeyInfo getEncryptionPubKeyInfo() {
		return encryptionPubKeyInfo;
	}

	/**
	 * Returns the signature public key info.
	 *
	 * @return the signature public key info
	 */
	public SignaturePubKeyInfoType getSignaturePubKeyInfo() {
		return signaturePubKeyInfo;
	}

	/**
	 * Returns the customer ID.
	 *
	 * @return the customer ID
	 */
	public PartnerID getPartnerID() {
		return partnerID;
	}

	/**
	 * Returns the user ID to update the keys for.
	 *
	 * @return the user ID
	 */
	public UserID getUserID() {
		return userID;
	}

	@Override
	public String name() {
		return "HCSRequestOrderData";
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("xsi:schemaLocation", version.getOrdersSchemaLocation());
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		// All five fields must be non-null, and this order matches indexes 0 to 4 used by
		// createChild.
		authenticationPubKeyInfo.printOut("AuthenticationPubKeyInfo", ps);
		encryptionPubKeyInfo.printOut("EncryptionPubKeyInfo", ps);
		signaturePubKeyInfo.printOut("esig:SignaturePubKeyInfo", ps);
		partnerID.printOut("PartnerID", ps);
		userID.printOut("UserID", ps);
	}

	@Override
	public void addNamespaceDecls(EbicsPrintStream ps) {
		ps.addNamespaceDecl("", version.getNamespace());
		ps.addNamespaceDecl("ds", "http://www.w3.org/2000/09/xmldsig#");
		// The esig prefix declared here is the one printValue uses for the signature key.
		ps.addNamespaceDecl("esig", "http://www.ebics.org/S001");
		ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		// The namespace test for the four non-signature children is left to parser.isParentUri,
		// while the signature key is matched against the literal S001 URI below.
		if (parser.isParentUri(uri)) {
			if (localName.equals("AuthenticationPubKeyInfo") && parser.allowChild(0)) {
				return authenticationPubKeyInfo = new AuthenticationPubKeyInfo();
			} else if (localName.equals("EncryptionPubKeyInfo") && parser.allowChild(1)) {
				return encryptionPubKeyInfo = new EncryptionPubKeyInfo();
			} else if (localName.equals("PartnerID") && parser.allowChild(3)) {
				return partnerID = new PartnerID();
			} else if (localName.equals("UserID") && parser.allowChild(4)) {
				return userID = new UserID();
			}
		} else if (uri.equals("http://www.ebics.org/S001")) {
			if (localName.equals("SignaturePubKeyInfo") && parser.allowChild(2)) {
				return signaturePubKeyInfo = new SignaturePubKeyInfoType();
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// Index 4, UserID, is the last child position passed to the parser.
		parser.checkLastMandatory(4);
	}

	/**
	 * Returns the protocol version this order data has.
	 *
	 * @return the protocol version
	 */
	public ProtocolVersion getVersion() {
		return version;
	}
}
