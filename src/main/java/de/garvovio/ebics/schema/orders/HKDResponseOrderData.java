/*
 * Holds the order data of an HKD response: one PartnerInfo followed by any number of UserInfo
 * entries, rooted in the namespace of the given ProtocolVersion. Parsing fills the fields through
 * createChild, after which findOrderInfo looks up an order in the partner info. Printing writes
 * the partner info and then every user info in list order.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.TransferType;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class HKDResponseOrderData extends EbicsRootElement {
	
	private static final long serialVersionUID = 1L;
	
	private final ProtocolVersion version;
	private PartnerInfo partnerInfo;
    private List<UserInfo> userInfos;
    
    public HKDResponseOrderData(ProtocolVersion version) {
		this.version = version;
        // The parsing constructor needs a list because createChild appends each parsed UserInfo to
        // it.
        userInfos = new ArrayList<UserInfo>();
	}

	public HKDResponseOrderData(ProtocolVersion protocolVersion, PartnerInfo partnerInfo, List<UserInfo> userInfos) {
		this.version = protocolVersion;
		this.partnerInfo = partnerInfo;
		// The caller's list is stored as given, not copied, and getUserInfos returns that same
		// list.
		this.userInfos = userInfos;
	}

	@Override
    public void addNamespaceDecls(EbicsPrintStream ps) {
        ps.addNamespaceDecl("", version.getNamespace());
        ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    }
	
	public PartnerInfo getPartnerInfo() {
        return partnerInfo;
    }
	
	public List<UserInfo> getUserInfos() {
        return userInfos;
    }
	
	@Override
    public String name() {
        return "HKDResponseOrderData";
    }
	
	/**
	 * Returns null while no PartnerInfo has been set or parsed; otherwise the lookup is left
	 * entirely to PartnerInfo.
	 */
	public OrderInfo findOrderInfo(String orderType, TransferType type) {
		if (partnerInfo == null)
			return null;
		return partnerInfo.findOrderInfo(orderType, type);
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("xsi:schemaLocation", version.getOrdersSchemaLocation());
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		// partnerInfo is dereferenced without a check, so it must be present before printing.
		this.partnerInfo.printOut("PartnerInfo", ps);
		ps.printOut("UserInfo", this.userInfos);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri,
			String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
            if (localName.equals("PartnerInfo") && parser.allowChild(0)) {
            	return partnerInfo = new PartnerInfo();
            }
            // Unlike PartnerInfo, UserInfo at index 1 goes through allowOrIsChild, and each
            // accepted occurrence is appended, keeping document order.
            if (localName.equals("UserInfo") && parser.allowOrIsChild(1)) {
                UserInfo toReturn = new UserInfo();
                userInfos.add(toReturn);
                return toReturn;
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
		// The incoming xsi:schemaLocation attribute is marked as ignored when parsing, while
		// addAttributes always writes one on output.
		attributes.ignore("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
	}

}
