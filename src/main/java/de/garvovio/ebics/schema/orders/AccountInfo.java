/*
 * Describes one bank account: a primary and an optional secondary account number and bank code,
 * each international or national, plus holder, currency, description, usage order types and a
 * mandatory ID. Parsing fills fields through setAttributes and createChild, picking the field by
 * child slot; printing emits the same fields and chooses each element name from the runtime type
 * of the stored value. Currency defaults to EUR in the field initialiser, the setter, the parser
 * and the printer, so an omitted attribute and EUR mean the same.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.GenericListElement;
import de.garvovio.ebics.schema.ListElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.AccountNumber;
import de.garvovio.ebics.schema.types.BankCode;
import de.garvovio.ebics.schema.types.NationalAccountNumber;
import de.garvovio.ebics.schema.types.NationalBankcode;

import org.xml.sax.SAXException;

public class AccountInfo extends EbicsElement {
    private static final long serialVersionUID = 1L;
    SimpleStringElement accountNumber;
    SimpleStringElement accountNumber2;
    SimpleStringElement bankCode;
    SimpleStringElement bankCode2;
    /**
     * addAttributes omits the attribute for EUR and setAttributes restores EUR when it is absent,
     * so a round trip keeps the value.
     */
    String currency = "EUR";
    SimpleStringElement accountHolder;
    /**
     * Null means no Description attribute is written.
     */
    String description = null;
    ListElement<OrderType> usageOrderTypes;
    String ID;

    public AccountInfo() {
    }

    /**
     * Only the mandatory parts are set; currency stays EUR and the optional fields stay null.
     */
    public AccountInfo(SimpleStringElement accountNumber, SimpleStringElement bankCode, String ID) {
        this.accountNumber = accountNumber;
        this.bankCode = bankCode;
        this.ID = ID;
    }

    /**
     * @return the ID
     */
    public String getID() {
        return ID;
    }

    /**
     * @return the accountHolder
     */
    public SimpleStringElement getAccountHolder() {
        return accountHolder;
    }

    /**
     * @param accountHolder the accountHolder to set
     */
    public void setAccountHolder(SimpleStringElement accountHolder) {
        this.accountHolder = accountHolder;
    }

    /**
     * @return the accountNumber2
     */
    public SimpleStringElement getAccountNumber2() {
        return accountNumber2;
    }

    /**
     * @param accountNumber2 the accountNumber2 to set
     */
    public void setAccountNumber2(SimpleStringElement accountNumber2) {
        this.accountNumber2 = accountNumber2;
    }

    /**
     * @return the bankCode2
     */
    public SimpleStringElement getBankCode2() {
        return bankCode2;
    }

    /**
     * @param bankCode2 the bankCode2 to set
     */
    public void setBankCode2(SimpleStringElement bankCode2) {
        this.bankCode2 = bankCode2;
    }

    /**
     * @return the currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * @param currency the currency to set
     */
    public void setCurrency(String currency) {
        // A null currency resets to EUR rather than being stored, keeping the field non-null for
        // addAttributes.
        this.currency = currency == null ? "EUR" : currency;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the usageOrderTypes
     */
    public ListElement<OrderType> getUsageOrderTypes() {
        return usageOrderTypes;
    }

    /**
     * @param usageOrderTypes the usageOrderTypes to set
     */
    public void setUsageOrderTypes(ListElement<OrderType> usageOrderTypes) {
        this.usageOrderTypes = usageOrderTypes;
    }

    /**
     * @return the accountNumber
     */
    public SimpleStringElement getAccountNumber() {
        return accountNumber;
    }

    /**
     * @return the bankCode
     */
    public SimpleStringElement getBankCode() {
        return bankCode;
    }

    @Override
    protected void addAttributes(EbicsPrintStream ps) {
        // ID is always written; Currency appears only for a non-EUR value, so "CHF" gives
        // Currency="CHF" while "EUR" writes nothing.
        ps.addAttribute("ID", ID);
        if (!"EUR".equals(currency))
            ps.addAttribute("Currency", currency);
        if (description != null)
            ps.addAttribute("Description", description);
    }

    @Override
    public void printValue(EbicsPrintStream ps) {
        // The element name comes from the runtime class: an AccountNumber prints as AccountNumber,
        // any other SimpleStringElement as NationalAccountNumber. accountNumber and bankCode must
        // be non-null here.
        if (accountNumber instanceof AccountNumber)
            accountNumber.printOut("AccountNumber", ps);
        else
            accountNumber.printOut("NationalAccountNumber", ps);
        if (accountNumber2 != null) {
            if (accountNumber2 instanceof AccountNumber)
                accountNumber2.printOut("AccountNumber", ps);
            else
                accountNumber2.printOut("NationalAccountNumber", ps);
        }
        // Same choice for bank codes: BankCode instances print as BankCode, others as
        // NationalBankCode.
        if (bankCode instanceof BankCode)
            bankCode.printOut("BankCode", ps);
        else
            bankCode.printOut("NationalBankCode", ps);
        if (bankCode2 != null) {
            if (bankCode2 instanceof BankCode)
                bankCode2.printOut("BankCode", ps);
            else
                bankCode2.printOut("NationalBankCode", ps);
        }
        if (accountHolder != null)
            accountHolder.printOut("AccountHolder", ps);
        if (usageOrderTypes != null)
            usageOrderTypes.printOut("UsageOrderTypes", ps);
    }

    @Override
    protected void setAttributes(EbicsAttributes attributes) throws SAXException {
        // ID is required; a missing Currency becomes EUR and a missing Description leaves null.
        this.ID = attributes.getMandatoryValue("ID");
        this.currency = attributes.getValueWithDefault("Currency", "EUR");
        this.description = attributes.getValue("Description");
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri,
            String localName, String qName) throws SAXException {
        // Slots follow the print order: account numbers 0 and 1, bank codes 2 and 3, holder 4,
        // usage order types 5.
        if (parser.isParentUri(uri)) {
            if (localName.equals("AccountNumber")) {
                // The first account number fills slot 0 and a second, of either kind, slot 1;
                // AccountNumber followed by NationalAccountNumber stores an AccountNumber in
                // accountNumber and a NationalAccountNumber in accountNumber2.
                if (parser.allowChild(0))
                    return accountNumber = new AccountNumber();
                else if (parser.allowChild(1))
                    return accountNumber2 = new AccountNumber();
            }
            if (localName.equals("NationalAccountNumber")) {
                if (parser.allowChild(0))
                    return accountNumber = new NationalAccountNumber();
                else if (parser.allowChild(1))
                    return accountNumber2 = new NationalAccountNumber();
            }
            if (localName.equals("BankCode")) {
                // Bank codes work the same way over slots 2 and 3, whichever of the two element
                // names they use.
                if (parser.allowChild(0,2))
                    return bankCode = new BankCode();
                else if (parser.allowChild(3))
                    return bankCode2 = new BankCode();
            }
            if (localName.equals("NationalBankCode")) {
                if (parser.allowChild(0,2))
                    return bankCode = new NationalBankcode();
                else if (parser.allowChild(3))
                    return bankCode2 = new NationalBankcode();
            }
            if (localName.equals("AccountHolder") && parser.allowChild(2,4))
                return accountHolder = new SimpleStringElement();
            if (localName.equals("UsageOrderTypes") && parser.allowChild(2,5))
                return usageOrderTypes = new GenericListElement<OrderType>(OrderType.class);
        }
        return null;
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException {
        // Requires the mandatory children up to slot 2, so an account without a bank code is
        // rejected when it closes.
        parser.checkLastMandatory(2);
    }

}
