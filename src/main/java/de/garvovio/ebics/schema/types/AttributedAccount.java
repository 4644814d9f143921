/*
 * Models a bank account element with one or two account numbers, one or two bank codes, an account
 * holder, and optional Currency and Description attributes. The concrete class in each slot
 * decides the printed tag: MyAccountNumber and MyBankCode print as AccountNumber and BankCode,
 * anything else as the National variants. The nested classes add a Role attribute, required when
 * parsing, and an optional Description to the base types, reading them in setAttributes and
 * writing them in addAttributes. Currency defaults to EUR and is written only when it differs, so
 * parsing and printing agree on the default.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.util.Currency;

import org.xml.sax.SAXException;

public class AttributedAccount extends EbicsElement {
    private static final long serialVersionUID = 1L;
    
    private SimpleStringElement accountNumber;
    private SimpleStringElement bankCode;
    private SimpleStringElement accountNumber2;
    private SimpleStringElement bankCode2;
    /**
     * This field is package-private and defaults to EUR. An absent Currency attribute keeps this
     * value, and setAttributes restores it when parsing.
     */
    Currency currency = Currency.getInstance("EUR");
    String description = null;
    MyAccountHolder accountHolder;

    public AttributedAccount() {
    }
    
    /**
     * Only the first number and bank code are set here; the second ones, currency, description and
     * holder come from setters. printValue dereferences accountNumber and bankCode without a
     * check, so both must be set before printing.
     */
    public AttributedAccount(SimpleStringElement accountNumber, SimpleStringElement bankCode) {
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
    
    public Currency getCurrency() {
      return currency;
    }

    public void setCurrency(Currency currency) {
      this.currency = currency;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public MyAccountHolder getAccountHolder() {
      return accountHolder;
    }

    public void setAccountHolder(MyAccountHolder accountHolder) {
      this.accountHolder = accountHolder;
    }

    public SimpleStringElement getAccountNumber() {
      return accountNumber;
    }

    public SimpleStringElement getBankCode() {
      return bankCode;
    }

    @Override
    protected void addAttributes(EbicsPrintStream ps) {
      // EUR is the default, so it is left out of the output. Any other currency is written by its
      // ISO 4217 code; for example, USD gives a Currency attribute of USD.
      if (!"EUR".equals(currency.getCurrencyCode())) {
        ps.addAttribute("Currency", currency.getCurrencyCode());
      }
      if (description != null) {
        ps.addAttribute("Description", description);        
      }
    }

    @Override
    public void printValue(EbicsPrintStream ps) {
      // The tag comes from the runtime type, not the field. A MyAccountNumber prints as
      // AccountNumber, while a MyNationalAccountNumber or any other SimpleStringElement prints as
      // NationalAccountNumber.
      if (accountNumber instanceof MyAccountNumber) {
        accountNumber.printOut("AccountNumber", ps);
      } else {
        accountNumber.printOut("NationalAccountNumber", ps);
      }
      // The optional second number directly follows the first, so the output order is number,
      // number2, code, code2, holder.
      if (accountNumber2 != null) {
        if (accountNumber2 instanceof MyAccountNumber) {
          accountNumber2.printOut("AccountNumber", ps);
        } else {
          accountNumber2.printOut("NationalAccountNumber", ps);
        }
      }
      if (bankCode instanceof MyBankCode) {
        bankCode.printOut("BankCode", ps);
      } else {
        bankCode.printOut("NationalBankCode", ps);
      }
      if (bankCode2 != null) {
        if (bankCode2 instanceof MyBankCode) {
          bankCode2.printOut("BankCode", ps);
        } else {
          bankCode2.printOut("NationalBankCode", ps);
        }
      }
      // Unlike the other children, the holder is passed to the stream's printOut instead of having
      // printOut called on it.
      ps.printOut("AccountHolder", accountHolder);
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri, String localName,
        String qName) throws SAXException {
        // Children are matched by local name in the parent namespace. For each kind the first
        // field is tried before the second, and the second is used only when allowChild rejects
        // the index given for the first.
        if (parser.isParentUri(uri)) {
            if (localName.equals("AccountNumber")) {
                if (parser.allowChild(0)) {
                    return accountNumber = new MyAccountNumber();
                } else if (parser.allowChild(1)) {
                    return accountNumber2 = new MyAccountNumber();
                }
            }
            if (localName.equals("NationalAccountNumber")) {
                if (parser.allowChild(0)) {
                    return accountNumber = new MyNationalAccountNumber();
                } else if (parser.allowChild(1)) {
                    return accountNumber2 = new MyNationalAccountNumber();
                }
            }
            if (localName.equals("BankCode")) {
                // The first bank code is tried with allowChild(0, 2) and the second with
                // allowChild(3). If neither accepts, the element falls through to the later checks
                // and null is returned.
                if (parser.allowChild(0, 2)) {
                    return bankCode = new MyBankCode();
                } else if (parser.allowChild(3)) {
                    return bankCode2 = new MyBankCode();
                }
            }
            if (localName.equals("NationalBankCode")) {
                if (parser.allowChild(0, 2)) {
                    return bankCode = new MyNationalBankCode();
                } else if (parser.allowChild(3)) {
                    return bankCode2 = new MyNationalBankCode();
                }
            }
            // AccountHolder is accepted through allowChild(2, 4). Any other name, or any child
            // outside the parent namespace, yields null.
            if (localName.equals("AccountHolder")
                    && parser.allowChild(2, 4)) {
                return accountHolder = new MyAccountHolder(); 
            }
        }
        return null;
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException {
      parser.checkLastMandatory(2);
    }

    @Override
    protected void setAttributes(EbicsAttributes attributes) throws SAXException {
      // getValueWithDefault supplies EUR when the attribute is absent, mirroring addAttributes.
      // Currency.getInstance throws IllegalArgumentException for an unknown code, and that
      // exception is not turned into a SAXException here.
      currency = Currency.getInstance(attributes.getValueWithDefault("Currency", "EUR"));
      // Description stays null when absent, so it is also omitted on output.
      description = attributes.getValue("Description");
    }

    /**
     * Adds a Role and an optional Description to AccountNumber. The private no-arg constructor
     * serves AttributedAccount.createChild, after which setAttributes fills role and description.
     */
    public static class MyAccountNumber extends AccountNumber {
        private static final long serialVersionUID = 1L;
        
        private AccountNumberRole role;
        private String description;

        private MyAccountNumber() {
        }

        public MyAccountNumber(String number, AccountNumberRole role, boolean international) {
            // international is handed to the AccountNumber superclass. role is kept here because
            // addAttributes writes it through role.toString.
            super(number, international);
            this.role = role;
        }
        
        public String getDescription() {
          return description;
        }

        public void setDescription(String description) {
          this.description = description;
        }

        public AccountNumberRole getRole() {
          return role;
        }

        @Override
        public void addAttributes(EbicsPrintStream ps) {
            // The superclass attributes come first, then Role, then Description only when it is
            // set.
            super.addAttributes(ps);
            ps.addAttribute("Role", role.toString());
            if (description != null) {
              ps.addAttribute("Description", description);              
            }
        }

        @Override
        protected void setAttributes(EbicsAttributes attributes) throws SAXException {
            super.setAttributes(attributes);
            // The superclass reads its attributes first, and Role is then read through
            // getMandatoryValue.
            role = AccountNumberRole.get(attributes.getMandatoryValue("Role"));
            description = attributes.getValue("Description");
        }
    }

    /**
     * Applies the same Role and Description handling as MyAccountNumber to a
     * NationalAccountNumber, whose format is passed to the superclass.
     */
    public static class MyNationalAccountNumber extends NationalAccountNumber {
        private static final long serialVersionUID = 1L;
        
        private AccountNumberRole role;
        private String description;

        private MyNationalAccountNumber() {
        }

        public MyNationalAccountNumber(String number, AccountNumberRole role,
                String format) {
            super(number, format);
            this.role = role;
        }
        
        public String getDescription() {
          return description;
        }

        public void setDescription(String description) {
          this.description = description;
        }

        public AccountNumberRole getRole() {
          return role;
        }

        @Override
        public void addAttributes(EbicsPrintStream ps) {
            super.addAttributes(ps);
            ps.addAttribute("Role", role.toString());
            if (description != null) {
              ps.addAttribute("Description", description);              
            }
        }

        @Override
        protected void setAttributes(EbicsAttributes attributes) throws SAXException {
            super.setAttributes(attributes);
            role = AccountNumberRole.get(attributes.getMandatoryValue("Role"));
            description = attributes.getValue("Description");
        }
    }

    /**
     * A BankCode with a Role, read through getMandatoryValue, and an optional Description.
     * description has no setter, so only parsing fills it.
     */
    public static class MyBankCode extends BankCode {
        private static final long serialVersionUID = 1L;

        private BankCodeRole role;
        private String description;

        private MyBankCode() {
        }

        public MyBankCode(String value, BankCodeRole role) {
            super(value);
            this.role = role;
        }

        @Override
        public void addAttributes(EbicsPrintStream ps) {
            super.addAttributes(ps);
            ps.addAttribute("Role", role.toString());
            if (description != null) {
              ps.addAttribute("Description", description);              
            }
        }

        @Override
        protected void setAttributes(EbicsAttributes attributes) throws SAXException {
            super.setAttributes(attributes);
            role = BankCodeRole.get(attributes.getMandatoryValue("Role"));
            description = attributes.getValue("Description");
        }

        public BankCodeRole getRole() {
          return role;
        }
    }

    /**
     * The national counterpart of MyBankCode, extending NationalBankcode with the same Role and
     * Description handling. Here too, description is filled only by parsing.
     */
    public static class MyNationalBankCode extends NationalBankcode {
        private static final long serialVersionUID = 1L;

        private BankCodeRole role;
        private String description;

        private MyNationalBankCode() {
        }

        public MyNationalBankCode(String value, BankCodeRole role,
                String format) {
            super(value, format);
            this.role = role;
        }

        @Override
        public void addAttributes(EbicsPrintStream ps) {
            super.addAttributes(ps);
            ps.addAttribute("Role", role.toString());
            if (description != null) {
              ps.addAttribute("Description", description);              
            }
        }

        @Override
        protected void setAttributes(EbicsAttributes attributes) throws SAXException {
            super.setAttributes(attributes);
            role = BankCodeRole.get(attributes.getMandatoryValue("Role"));
            description = attributes.getValue("Description");
        }

        public BankCodeRole getRole() {
          return role;
        }
    }

    /**
     * The account holder name as a plain string with a Role and a Description attribute. Unlike
     * the other nested classes, its attribute methods do not call the superclass.
     */
    public static class MyAccountHolder extends SimpleStringElement {
        private static final long serialVersionUID = 1L;
        
        private String description;
        private AccountHolderRole role;

        private MyAccountHolder() {
        }

        public MyAccountHolder(String value, AccountHolderRole role) {
            super(value);
            this.role = role;
        }
        
        public String getDescription() {
          return description;
        }

        public void setDescription(String description) {
          this.description = description;
        }

        public AccountHolderRole getRole() {
          return role;
        }

        @Override
        public void addAttributes(EbicsPrintStream ps) {
            ps.addAttribute("Role", role.toString());
            ps.addAttribute("Description", description);
        }

        @Override
        protected void setAttributes(EbicsAttributes attributes) throws SAXException {
            description = attributes.getValue("Description");
            role = AccountHolderRole.get(attributes.getMandatoryValue("Role"));
        }
    }

}
