/*
 * Holds the order data of an HTD response as a root XML element with a partner-info child and a
 * user-info child. The full constructor prepares output through printValue, while the one-argument
 * constructor is filled by createChild during parsing and checked by endElement. The two find
 * methods pass lookups for order and account details on to the partner info.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.TransferType;

import org.xml.sax.SAXException;

public class HTDResponseOrderData extends EbicsRootElement {

	private static final long serialVersionUID = 1L;
	private final ProtocolVersion version;
	private PartnerInfo partnerInfo;
	private UserInfo userInfo;


	public HTDResponseOrderData(ProtocolVersion version) {
		this.version = version;
	}

	public HTDResponseOrderData(ProtocolVersion version, PartnerInfo partnerInfo, UserInfo userInfo) {
		this.version = version;
		this.partnerInfo = partnerInfo;
		this.userInfo = userInfo;
	}

	@Override
	public void addNamespaceDecls(EbicsPrintStream ps) {
		ps.addNamespaceDecl("", version.getNamespace());
		ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	public OrderInfo findOrderInfo(String type, TransferType transferType) {
		// Returns null when no PartnerInfo was given or parsed, rather than calling into a missing
		// object.
		if (partnerInfo == null) return null;
		return partnerInfo.findOrderInfo(type, transferType);
	}

	public AccountInfo findAccountInfo(String bankcode, String accountnumber) {
		if (partnerInfo == null) return null;
		return partnerInfo.findAccountInfo(bankcode, accountnumber);
	}

	public PartnerInfo getPartnerInfo() {
		return partnerInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	@Override
	public String name() {
		return "HTDResponseOrderData";
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("xsi:schemaLocation", version.getOrdersSchemaLocation());
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		// Unlike the find methods, this does not check for null, so both children must be set
		// before printing.
		partnerInfo.printOut("PartnerInfo", ps);
		userInfo.printOut("UserInfo", ps);
	}

	@Override
	protected EbicsElement createChild(final ElementParser parser, final String uri, final String localName, final String qName)
	throws SAXException {
		if (parser.isParentUri(uri)) {
			// Indexes 0 and 1 follow the print order in printValue; a name in another namespace
			// yields null.
			if (localName.equals("PartnerInfo") && parser.allowChild(0)) {
				return partnerInfo = new PartnerInfo();
			}
			if (localName.equals("UserInfo") && parser.allowChild(1)) {
				return userInfo = new UserInfo();
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// Index 1 is UserInfo, the last child.
		parser.checkLastMandatory(1);
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) {
		// The schema location is written on output but discarded on input.
		attributes.ignore("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
	}
}
