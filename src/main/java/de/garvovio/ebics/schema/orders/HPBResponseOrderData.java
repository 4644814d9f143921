/*
 * Holds the order data of an HPB response: an authentication key info, an encryption key info and
 * a host ID. The version-only constructor serves parsing, where createChild assigns each child as
 * the parser reaches it and endElement closes the sequence at the host ID. The full constructor
 * serves output, where printValue writes the three children after the root receives its namespace
 * declarations and schema location from the ProtocolVersion. On input the schema location
 * attribute is ignored.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import org.xml.sax.SAXException;

public class HPBResponseOrderData extends EbicsRootElement {

	private static final long serialVersionUID = 1L;
	private AuthenticationPubKeyInfo authenticationPubKeyInfo;
	private EncryptionPubKeyInfo encryptionPubKeyInfo;
	private HostID hostID;
	/**
	 * Final and needed by addAttributes and addNamespaceDecls; both constructors set it.
	 */
	private final ProtocolVersion version;

	public HPBResponseOrderData(ProtocolVersion version) {
		this.version = version;
	}

	public HPBResponseOrderData(ProtocolVersion version,
			AuthenticationPubKeyInfo authenticationPubKeyInfo,
			EncryptionPubKeyInfo encryptionPubKeyInfo, HostID hostID) {
		this.version = version;
		this.authenticationPubKeyInfo = authenticationPubKeyInfo;
		this.encryptionPubKeyInfo = encryptionPubKeyInfo;
		this.hostID = hostID;
	}

	public AuthenticationPubKeyInfo getAuthenticationPubKeyInfo() {
		return authenticationPubKeyInfo;
	}

	public EncryptionPubKeyInfo getEncryptionPubKeyInfo() {
		return encryptionPubKeyInfo;
	}

	public HostID getHostID() {
		return hostID;
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("xsi:schemaLocation",
				this.version.getOrdersSchemaLocation());
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		// All three children are dereferenced without null checks, so each must be supplied or
		// parsed first.
		this.authenticationPubKeyInfo.printOut("AuthenticationPubKeyInfo", ps);
		this.encryptionPubKeyInfo.printOut("EncryptionPubKeyInfo", ps);
		this.hostID.printOut("HostID", ps);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri,
			String localName, String qName) throws SAXException {
		// Indices 0 to 2 follow the same order as printValue: AuthenticationPubKeyInfo,
		// EncryptionPubKeyInfo, HostID. Each created element is stored before it is returned, so
		// the getters expose the parsed values; any other name or namespace yields null.
		if (parser.isParentUri(uri)) {
            if (localName.equals("AuthenticationPubKeyInfo") && parser.allowChild(0)) {
                return authenticationPubKeyInfo = new AuthenticationPubKeyInfo();
            }
            if (localName.equals("EncryptionPubKeyInfo") && parser.allowChild(1)) {
                return encryptionPubKeyInfo = new EncryptionPubKeyInfo();
            }
            if (localName.equals("HostID") && parser.allowChild(2)) {
                return this.hostID = new HostID();
            }
		}
	return null;
	}
	
	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		// The schemaLocation attribute in the xsi namespace is marked as ignored, so an incoming
		// document may carry one even though nothing here reads it.
		attributes.ignore("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// 2 is the index of HostID, the last child.
		parser.checkLastMandatory(2);
	}

	@Override
	public void addNamespaceDecls(EbicsPrintStream ps) {
		// ds is declared alongside xsi because the key info children may use the XML signature
		// namespace.
		ps.addNamespaceDecl("", this.version.getNamespace());
		ps.addNamespaceDecl("ds", "http://www.w3.org/2000/09/xmldsig#");
		ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	@Override
	public String name() {
		return "HPBResponseOrderData";
	}

}
