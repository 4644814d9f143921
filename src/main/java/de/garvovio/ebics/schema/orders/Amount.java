/*
 * Holds a decimal amount together with its ISO 4217 currency, read from and written to the
 * Currency attribute with EUR as the default.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.DecimalElement;
import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;

import java.math.BigDecimal;
import java.util.Currency;

import org.xml.sax.SAXException;

public class Amount extends DecimalElement {
    private static final long serialVersionUID = 1L;
    /**
     * Shared instance compared in addAttributes to decide whether the attribute must appear.
     */
    public static final Currency EUR = Currency.getInstance("EUR");
    
    /**
     * Null after the no-argument constructor until setAttributes runs; addAttributes needs it set.
     */
    private Currency currency;
    
    public Amount() {}

    public Amount(BigDecimal value, Currency currency) {
        super(value);
        this.currency = currency;
    }
    
    public Currency getCurrency() {
        return currency;
    }
    
    @Override
    protected void setAttributes(EbicsAttributes attributes) throws SAXException {
        String c = attributes.getValueWithDefault("Currency", "EUR");
        // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
        // code; it is wrapped so parsing fails with a SAXException. The currency is set before the
        // superclass reads its own attributes.
        try {
            this.currency = Currency.getInstance(c);
        } catch (IllegalArgumentException iae) {
            throw new SAXException(iae);
        }
        super.setAttributes(attributes);
    }

    @Override
    public void addAttributes(EbicsPrintStream ps) {
        // The flag is false only for EUR, the default that setAttributes assumes when the
        // attribute is absent.
        ps.addAttribute("Currency", currency.getCurrencyCode(),
                !currency.equals(EUR));
    }

}
