/*
 * Models one account authorisation inside a pre-validation request: a primary and an optional
 * second account number and bank code, each either international or national, plus holder, amount,
 * currency and description. Parsing goes through createChild, which picks the field and concrete
 * class from the element name and the parser's position checks, and through setAttributes, which
 * reads currency and description. Printing mirrors this: printValue chooses each element name from
 * the runtime class of the field, and addAttributes writes the attributes.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.types.AccountNumber;
import de.garvovio.ebics.schema.types.BankCode;
import de.garvovio.ebics.schema.types.NationalAccountNumber;
import de.garvovio.ebics.schema.types.NationalBankcode;

import java.util.Currency;

import org.xml.sax.SAXException;

public class PreValidationAccountAuth extends EbicsElement {

	private static final long						serialVersionUID	= 1L;
	/**
	 * Default currency. addAttributes passes false as the third argument of addAttribute only when
	 * the currency equals this value.
	 */
	private static final Currency					EUR					= Currency.getInstance("EUR");

	SimpleStringElement								accountNumber;
	SimpleStringElement								accountNumber2;
	SimpleStringElement								bankCode;
	SimpleStringElement								bankCode2;
	/**
	 * Starts as EUR, and setCurrency maps null back to EUR. That is why addAttributes can call
	 * getCurrencyCode without a null check.
	 */
	Currency										currency			= EUR;
	SimpleStringElement								accountHolder;
	String											description			= null;
	Amount											amount;

	public PreValidationAccountAuth() {
		super();
	}

	public PreValidationAccountAuth(SimpleStringElement accountNumber, SimpleStringElement bankCode) {
		super();
		this.accountNumber = accountNumber;
		this.bankCode = bankCode;
	}

	public SimpleStringElement getAccountHolder() {
		return this.accountHolder;
	}

	public void setAccountHolder(SimpleStringElement accountHolder) {
		this.accountHolder = accountHolder;
	}

	public SimpleStringElement getAccountNumber2() {
		return this.accountNumber2;
	}

	public void setAccountNumber2(AccountNumber accountNumber2) {
		this.accountNumber2 = accountNumber2;
	}

	public SimpleStringElement getBankCode2() {
		return this.bankCode2;
	}

	public void setBankCode2(BankCode bankCode2) {
		this.bankCode2 = bankCode2;
	}

	public Currency getCurrency() {
		return this.currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency == null ? EUR : currency;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public SimpleStringElement getAccountNumber() {
		return this.accountNumber;
	}

	public SimpleStringElement getBankCode() {
		return this.bankCode;
	}

	public Amount getAmount() {
		return this.amount;
	}

	public void setAmount(Amount amount) {
		this.amount = amount;
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("Currency", this.currency.getCurrencyCode(), !EUR.equals(this.currency));
		if (this.description != null) {
			ps.addAttribute("Description", this.description);
		}
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		// AccountNumber
		if (this.accountNumber instanceof AccountNumber) {
			// Any value that is not an AccountNumber, such as a NationalAccountNumber, is written
			// under the national name. accountNumber and bankCode have no null check, so both must
			// be set before printing.
			this.accountNumber.printOut("AccountNumber", ps);
		} else {
			this.accountNumber.printOut("NationalAccountNumber", ps);
		}
		// AccountNumber
		if (this.accountNumber2 != null) {
			if (this.accountNumber2 instanceof AccountNumber) {
				this.accountNumber2.printOut("AccountNumber", ps);
			} else {
				this.accountNumber2.printOut("NationalAccountNumber", ps);
			}
		}
		// BankCode
		if (this.bankCode instanceof BankCode) {
			this.bankCode.printOut("BankCode", ps);
		} else {
			this.bankCode.printOut("NationalBankCode", ps);
		}
		// BankCode
		if (this.bankCode2 != null) {
			if (this.bankCode2 instanceof BankCode) {
				this.bankCode2.printOut("BankCode", ps);
			} else {
				this.bankCode2.printOut("NationalBankCode", ps);
			}
		}
		ps.printOut("AccountHolder", this.accountHolder);
		ps.printOut("Amount", this.amount);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
			// The first account number element goes to accountNumber if allowChild(0) accepts it.
			// A later one goes to accountNumber2 if allowChild(1) accepts it. The same split holds
			// for NationalAccountNumber.
			if (localName.equals("AccountNumber")) {
				if (parser.allowChild(0)) {
					return this.accountNumber = new AccountNumber();
				}
				if (parser.allowChild(1)) {
					return this.accountNumber2 = new AccountNumber();
				}
			}
			if (localName.equals("NationalAccountNumber")) {
				if (parser.allowChild(0)) {
					return this.accountNumber = new NationalAccountNumber();
				}
				if (parser.allowChild(1)) {
					return this.accountNumber2 = new NationalAccountNumber();
				}
			}
			if (localName.equals("BankCode")) {
				// Bank code elements fill bankCode when allowChild(0, 2) accepts them and
				// bankCode2 when allowChild(3) does. The concrete class created here records which
				// element name printValue later uses, BankCode or NationalBankCode.
				if (parser.allowChild(0, 2)) {
					return this.bankCode = new BankCode();
				}
				if (parser.allowChild(3)) {
					return this.bankCode2 = new BankCode();
				}
			}
			if (localName.equals("NationalBankCode")) {
				if (parser.allowChild(0, 2)) {
					return this.bankCode = new NationalBankcode();
				}
				if (parser.allowChild(3)) {
					return this.bankCode2 = new NationalBankcode();
				}
			}
			// If none of these checks pass, execution falls through to the null return, and the
			// element is not taken.
			if (localName.equals("AccountHolder") && parser.allowChild(2, 4)) {
				return this.accountHolder = new SimpleStringElement();
			}
			if ("Amount".equals(localName) && parser.allowChild(2, 5)) {
				return this.amount = new Amount();
			}
		}
		return null;
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		// A missing Currency attribute defaults to EUR. An unknown currency code makes
		// Currency.getInstance throw IllegalArgumentException rather than SAXException.
		this.currency = Currency.getInstance(attributes.getValueWithDefault("Currency", "EUR"));
		// addAttributes writes Description only when this field is non-null.
		this.description = attributes.getValue("Description");
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		parser.checkLastMandatory(2);
	}

}
