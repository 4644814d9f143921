/*
 * Models one order entry of an HVZ response as an XML element that can be written and read back.
 * printValue emits the children in a fixed sequence, and createChild rebuilds them from parser
 * events by matching each local name to a position index. The outer class adds a data digest, two
 * availability flags and optional summary data to the shared order details. It nests three helper
 * element types: an amount carrying an isCredit attribute, a first-order summary, and the account
 * data that summary holds. Reading and writing must agree on child order, so the positions used in
 * createChild follow the printValue sequence.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.BooleanElement;
import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.IntegerElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.AccountNumber;
import de.garvovio.ebics.schema.types.AmountValue;
import de.garvovio.ebics.schema.types.BankCode;
import de.garvovio.ebics.schema.types.CurrencyBase;
import de.garvovio.ebics.schema.types.DataDigest;
import de.garvovio.ebics.schema.types.NationalAccountNumber;
import de.garvovio.ebics.schema.types.NationalBankcode;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.math.BigDecimal;

import org.xml.sax.SAXException;

public class HVZOrderDetails extends OrderDetails {
	
	/**
	 * Amount whose credit flag travels as the isCredit attribute rather than as a child element;
	 * the attribute is written only when credit is set, and on read it is taken from the incoming
	 * attributes.
	 */
	public static class TotalAmount extends AmountValue {
		private static final long serialVersionUID = 1L;
		private BooleanElement credit;
		
		@SuppressWarnings("unused")
		private TotalAmount() {
		}
		
		public TotalAmount(BigDecimal value) {
			super(value);
		}
		
		public BooleanElement isCredit() {
			return credit;
		}
		
		public void setCredit(BooleanElement credit) {
			this.credit = credit;
		}
		
		@Override
		protected void addAttributes(EbicsPrintStream ps) {
			if (credit != null) {
				ps.addAttribute("isCredit", credit.toString());
			}
		}
		@Override
		protected void setAttributes(EbicsAttributes attributes) throws SAXException {
			// Reading overwrites credit with whatever the attribute lookup returns, replacing any
			// flag set earlier through setCredit.
			credit = attributes.setValue("isCredit", BooleanElement.class);
		}
	}
	
	
	/**
	 * Summary of the first order in the batch: an OrderPartyInfo text followed by AccountInfo,
	 * both written through the stream's printOut by element name.
	 */
	public static class FirstOrderInfo extends EbicsElement {
		private static final long serialVersionUID = 1L;
		private SimpleStringElement orderPartyInfo;
		/**
		 * Typed as EbicsElement, so the setter accepts any element, while parsing always stores an
		 * AccountInfo here.
		 */
		private EbicsElement accountInfo;
		
		@Override
		public void printValue(EbicsPrintStream ps) {
			ps.printOut("OrderPartyInfo", orderPartyInfo);
			ps.printOut("AccountInfo", accountInfo);
		}
		
		public EbicsElement getAccountInfo() {
			return accountInfo;
		}
		
		public void setAccountInfo(EbicsElement accountInfo) {
			this.accountInfo = accountInfo;
		}
		
		public SimpleStringElement getOrderPartyInfo() {
			return orderPartyInfo;
		}
		
		public void setOrderPartyInfo(SimpleStringElement orderPartyInfo) {
			this.orderPartyInfo = orderPartyInfo;
		}
		
		@Override
		protected EbicsElement createChild(ElementParser parser, String uri, String localName, String name) throws SAXException {
			if (parser.isParentUri(uri)) {
				// OrderPartyInfo is checked at position 0 and AccountInfo at position 1 with -1 as
				// the other bound; a foreign namespace or any other name yields null.
				if ("OrderPartyInfo".equals(localName) && parser.allowChild(0)) {
					return orderPartyInfo = new SimpleStringElement();
				} else if ("AccountInfo".equals(localName) && parser.allowChild(-1, 1)) {
					return accountInfo = new AccountInfo();
				}
			}
			return null;
		}
		
	}
	
	
	/**
	 * Account reference holding up to two account numbers and two bank codes. Each slot may hold
	 * either the international or the national type, and the output tag is picked from the stored
	 * object's runtime type.
	 */
	public static class AccountInfo extends EbicsElement {
		private static final long serialVersionUID = 1L;
		/**
		 * Package-visible fields; only the second number and second code have setters, so the
		 * first pair comes from the two-argument constructor or from parsing.
		 */
		SimpleStringElement accountNumber;
		SimpleStringElement accountNumber2;
		SimpleStringElement bankCode;
		SimpleStringElement bankCode2;
		
		public AccountInfo() {
		}
		
		public AccountInfo(SimpleStringElement accountNumber, SimpleStringElement bankCode) {
			this.accountNumber = accountNumber;
			this.bankCode = bankCode;
		}
		
		public SimpleStringElement getAccountNumber2() {
			return accountNumber2;
		}
		
		public void setAccountNumber2(SimpleStringElement accountNumber2) {
			this.accountNumber2 = accountNumber2;
		}
		
		public SimpleStringElement getBankCode2() {
			return bankCode2;
		}
		
		public void setBankCode2(SimpleStringElement bankCode2) {
			this.bankCode2 = bankCode2;
		}
		
		public SimpleStringElement getAccountNumber() {
			return accountNumber;
		}
		
		public SimpleStringElement getBankCode() {
			return bankCode;
		}
		
		@Override
		public void printValue(EbicsPrintStream ps) {
			// accountNumber and bankCode are dereferenced without a null check, so both must be
			// set before printing. Any value that is not an AccountNumber, for example a
			// NationalAccountNumber, is written under NationalAccountNumber.
			if (accountNumber instanceof AccountNumber) {
				accountNumber.printOut("AccountNumber", ps);
			} else {
				accountNumber.printOut("NationalAccountNumber", ps);
			}
			if (accountNumber2 != null) {
				if (accountNumber2 instanceof AccountNumber) {
					accountNumber2.printOut("AccountNumber", ps);
				} else {
					accountNumber2.printOut("NationalAccountNumber", ps);
				}
			}
			// Bank codes follow the same rule: a BankCode instance is written as BankCode, and
			// anything else, such as NationalBankcode, as NationalBankCode. The second code is
			// written only when present.
			if (bankCode instanceof BankCode) {
				bankCode.printOut("BankCode", ps);
			} else {
				bankCode.printOut("NationalBankCode", ps);
			}
			if (bankCode2 != null) {
				if (bankCode2 instanceof BankCode) {
					bankCode2.printOut("BankCode", ps);
				} else {
					bankCode2.printOut("NationalBankCode", ps);
				}
			}
		}
		
		@Override
		protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName)
				throws SAXException {
			if (parser.isParentUri(uri)) {
				// Positions are: first account number 0, second account number 1, first bank code
				// 2, second bank code 3. Whichever spelling arrives, position 0 fills
				// accountNumber and position 1 fills accountNumber2.
				if (localName.equals("AccountNumber")) {
					if (parser.allowChild(0)) {
						return accountNumber = new AccountNumber();
					} else if (parser.allowChild(1)) {
						return accountNumber2 = new AccountNumber();
					}
				}
				if (localName.equals("NationalAccountNumber")) {
					if (parser.allowChild(0)) {
						return accountNumber = new NationalAccountNumber();
					} else if (parser.allowChild(1)) {
						return accountNumber2 = new NationalAccountNumber();
					}
				}
				if (localName.equals("BankCode")) {
					// The first bank code is checked at position 2 with 0 as the other bound, and
					// the second bank code at position 3.
					if (parser.allowChild(0,2)) {
						return bankCode = new BankCode();
					} else if (parser.allowChild(3)) {
						return bankCode2 = new BankCode();
					}
				}
				if (localName.equals("NationalBankCode")) {
					if (parser.allowChild(0,2)) {
						return bankCode = new NationalBankcode();
					} else if (parser.allowChild(3)) {
						return bankCode2 = new NationalBankcode();
					}
				}
			}
			return null;
		}
		
		
		@Override
		protected void endElement(ElementParser parser) throws SAXException {
			// 2 is the position of the first bank code; the second number and second code are the
			// only children past it.
			parser.checkLastMandatory(2);
		}
		
	}
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * HVZ-only fields. The first three come through the constructor; the four summary fields are
	 * filled only through setters or parsing.
	 */
	protected DataDigest dataDigest;
	protected BooleanElement orderDataAvailable;
	protected BooleanElement orderDetailsAvailable;
	protected IntegerElement totalOrders;
	protected TotalAmount totalAmount;
	protected CurrencyBase currency;
	protected FirstOrderInfo firstOrderInfo;

	public HVZOrderDetails() {
	}

	/**
	 * Hands the fields shared with plain order details to the superclass and keeps the digest and
	 * both availability flags here. fileFormat and the summary fields stay null until set.
	 */
	public HVZOrderDetails(OrderType orderType, OrderID orderID, DataDigest dataDigest,
		BooleanElement orderDataAvailable, IntegerElement orderDataSize, BooleanElement orderDetailsAvailable, HVUSigningInfo signingInfo, HVUOriginatorInfo originatorInfo) {
		super(orderType, orderID, orderDataSize, signingInfo, originatorInfo);
		this.orderDataAvailable = orderDataAvailable;
		this.dataDigest = dataDigest;
		this.orderDetailsAvailable = orderDetailsAvailable;
	}
	
	public IntegerElement getTotalOrders() {
		return totalOrders;
	}
	
	public void setTotalOrders(IntegerElement totalOrders) {
		this.totalOrders = totalOrders;
	}
	
	public TotalAmount getTotalAmount() {
		return totalAmount;
	}
	
	public void setTotalAmount(TotalAmount totalAmount) {
		this.totalAmount = totalAmount;
	}
	
	public CurrencyBase getCurrency() {
		return currency;
	}
	
	public void setCurrency(CurrencyBase currency) {
		this.currency = currency;
	}
	
	public FirstOrderInfo getFirstOrderInfo() {
		return firstOrderInfo;
	}
	
	public void setFirstOrderInfo(FirstOrderInfo firstOrderInfo) {
		this.firstOrderInfo = firstOrderInfo;
	}

	public DataDigest getDataDigest() {
		return dataDigest;
	}

	public BooleanElement getOrderDataAvailable() {
		return orderDataAvailable;
	}
	
	public BooleanElement getOrderDetailsAvailable() {
		return orderDetailsAvailable;
	}
	
	@Override
	public void printValue(EbicsPrintStream ps) {
		// Writes in the same order as the createChild positions: OrderType, FileFormat and
		// OrderID, then the HVZ fields at positions 3 to 10, then SigningInfo, the SignerInfo list
		// and OriginatorInfo. Every field dereferenced here without a check must be set, while the
		// four summary fields are skipped when null.
		orderType.printOut("OrderType", ps);
		ps.printOut("FileFormat", fileFormat);
		orderID.printOut("OrderID", ps);
		dataDigest.printOut("DataDigest", ps);
		orderDataAvailable.printOut("OrderDataAvailable", ps);
		orderDataSize.printOut("OrderDataSize", ps);
		orderDetailsAvailable.printOut("OrderDetailsAvailable", ps);
		if (totalOrders != null) totalOrders.printOut("TotalOrders", ps);
		if (totalAmount != null) totalAmount.printOut("TotalAmount", ps);
		if (currency != null) currency.printOut("Currency", ps);
		if (firstOrderInfo != null) firstOrderInfo.printOut("FirstOrderInfo", ps);
		signingInfo.printOut("SigningInfo", ps);
		ps.printOut("SignerInfo", signers);
		originatorInfo.printOut("OriginatorInfo", ps);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		// Does not delegate to the superclass; it repeats the base mapping with shifted positions.
		// OrderDataSize moves from 3 to 5, SigningInfo from 4 to 11 and OriginatorInfo from 6 to
		// 13. FileFormat is recognised only when the namespace maps to protocol version 4 or
		// later, otherwise the name falls through to null.
		if (parser.isParentUri(uri)) {
			if (localName.equals("OrderType") && parser.allowChild(0))
				return orderType = new OrderType();
			else if (localName.equals("FileFormat") && ProtocolVersion.fromNameSpace(uri).getVersion() >= 4 && parser.allowChild(1))
				return fileFormat = new FileFormat();
			else if (localName.equals("OrderID") && parser.allowChild(0,2))
				return orderID = new OrderID();
			else if (localName.equals("DataDigest") && parser.allowChild(3))
				return dataDigest = new DataDigest();
			else if (localName.equals("OrderDataAvailable") && parser.allowChild(4))
				return orderDataAvailable = new BooleanElement();
			else if (localName.equals("OrderDataSize") && parser.allowChild(5)) 
				return orderDataSize = new IntegerElement();
			else if (localName.equals("OrderDetailsAvailable") && parser.allowChild(6))
				return orderDetailsAvailable = new BooleanElement();
			else if (localName.equals("TotalOrders") && parser.allowChild(7))
				return totalOrders = new IntegerElement();
			else if (localName.equals("TotalAmount") && parser.allowChild(6,8))
				return totalAmount = new TotalAmount();
			else if (localName.equals("Currency") && parser.allowChild(6,9))
				return currency = new CurrencyBase();
			else if (localName.equals("FirstOrderInfo") && parser.allowChild(6,10))
				return firstOrderInfo = new FirstOrderInfo();
			else if (localName.equals("SigningInfo") && parser.allowChild(6,11))
				return signingInfo = new HVUSigningInfo();
			else if (localName.equals("SignerInfo") && parser.allowOrIsChild(12)) {
				// Each SignerInfo occurrence becomes a new entry appended to the inherited signers
				// list, in document order.
				SignerInfo toReturn = new SignerInfo();
				signers.add(toReturn);
				return toReturn;
			} else if (localName.equals("OriginatorInfo") && parser.allowChild(11,13))
				return originatorInfo = new HVUOriginatorInfo();
		
		}
		return null;
	}
	
	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// 13 is the position of OriginatorInfo, seven places later than in the base class because
		// of the HVZ children inserted before it.
		parser.checkLastMandatory(13);
	}
	
}
