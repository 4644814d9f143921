/*
 * Holds one partner's address, bank, accounts and orders. The data is filled either by the
 * constructor or by the parser through createChild, and printValue writes it back in schema order.
 * createChild creates each child, stores or appends it, and returns it so the parser can fill it.
 * endElement then passes 3 to the parser's mandatory check. The two find methods search linearly
 * over the lists the parser filled.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.TransferType;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class PartnerInfo extends EbicsElement {

	private static final long						serialVersionUID	= 1L;

	final List<AccountInfo>							accounts			= new ArrayList<>();
	final List<OrderInfo>							orders				= new ArrayList<>();

	AddressInfo										addressInfo;
	BankInfo										bankInfo;

	public PartnerInfo() {
		super();
	}

	public PartnerInfo(AddressInfo addressInfo, BankInfo bankInfo) {
		super();
		this.addressInfo = addressInfo;
		this.bankInfo = bankInfo;
	}

	public List<AccountInfo> getAccounts() {
		return this.accounts;
	}

	public AddressInfo getAddressInfo() {
		return this.addressInfo;
	}

	public BankInfo getBankInfo() {
		return this.bankInfo;
	}

	/**
	 * Returns the first order whose order type value equals orderType, or null if none does. A
	 * null type accepts any transfer type; otherwise the transfer type must also be equal.
	 * getOrderType().getValue() is dereferenced for every entry, so each stored order needs an
	 * order type.
	 */
	public OrderInfo findOrderInfo(String orderType, TransferType type) {
		for (OrderInfo orderInfo : this.orders) {
			if (orderInfo.getOrderType().getValue().equals(orderType)) {
				if (type == null) {
					return orderInfo;
				}
				if (orderInfo.getTransferType().equals(type)) {
					return orderInfo;
				}
			}
		}
		return null;

	}

	/**
	 * Only the first account whose account number and bank code both match is returned. If no
	 * account matches, the result is null.
	 */
	public AccountInfo findAccountInfo(String bankcode, String accountNumber) {
		for (AccountInfo account : this.accounts) {
			if (account.getAccountNumber().getValue().equals(accountNumber) && account.getBankCode().getValue().equals(bankcode)) {
				return account;
			}
		}
		return null;

	}

	public List<OrderInfo> getOrders() {
		return this.orders;
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		// addressInfo and bankInfo are printed without null checks, so both must be set before
		// printing, for example after using the no-argument constructor.
		this.addressInfo.printOut("AddressInfo", ps);
		this.bankInfo.printOut("BankInfo", ps);
		ps.printOut("AccountInfo", this.accounts);
		ps.printOut("OrderInfo", this.orders);

	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
			// Each child is stored or appended before it is returned, so it is already reachable
			// from this object while the parser fills it. A null return means the element is not
			// taken here.
			if ("AddressInfo".equals(localName) && parser.allowChild(0)) {
				return this.addressInfo = new AddressInfo();
			}
			if ("BankInfo".equals(localName) && parser.allowChild(1)) {
				return this.bankInfo = new BankInfo();
			}
			if ("AccountInfo".equals(localName) && parser.allowOrIsChild(2)) {
				AccountInfo toReturn = new AccountInfo();
				this.accounts.add(toReturn);
				return toReturn;
			}
			if ("OrderInfo".equals(localName) && parser.allowOrIsChild(1, 3)) {
				OrderInfo toReturn = new OrderInfo();
				this.orders.add(toReturn);
				return toReturn;
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		parser.checkLastMandatory(3);
	}
}
