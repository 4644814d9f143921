/*
 * An order type element holding a three-character code, with shared constants for the codes used
 * in this package. Unlike OrderAttribute, the constants are not registered anywhere. Parsing
 * accepts any code made of three uppercase letters or digits, so an unknown code such as "XY9"
 * still passes. Equality and hashing go by value, so a parsed OrderType equals the constant with
 * the same text and can be compared with equals or used as a map key.
 */
package de.garvovio.ebics.schema.request;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public class OrderType extends SimpleStringElement
{

    private static final long serialVersionUID = 1L;

    /**
     * Exactly three characters, each an uppercase letter or a digit; "H3K" fits, "h3k" or "HK"
     * does not.
     */
    private static final Pattern PATTERN = Pattern.compile("[A-Z0-9]{3}");

    public static final OrderType FDL = new OrderType("FDL");

    public static final OrderType FUL = new OrderType("FUL");

    public static final OrderType HAA = new OrderType("HAA");

    public static final OrderType HCA = new OrderType("HCA");

    public static final OrderType HCS = new OrderType("HCS");

    public static final OrderType HIA = new OrderType("HIA");

    public static final OrderType HKD = new OrderType("HKD");

    public static final OrderType HPB = new OrderType("HPB");

    public static final OrderType HPD = new OrderType("HPD");

    public static final OrderType HSA = new OrderType("HSA");

    public static final OrderType HTD = new OrderType("HTD");

    public static final OrderType HVD = new OrderType("HVD");

    public static final OrderType HVE = new OrderType("HVE");

    public static final OrderType HVS = new OrderType("HVS");

    public static final OrderType HVT = new OrderType("HVT");

    public static final OrderType HVU = new OrderType("HVU");

    public static final OrderType HVZ = new OrderType("HVZ");

    public static final OrderType INI = new OrderType("INI");

    public static final OrderType PTK = new OrderType("PTK");

    public static final OrderType PUB = new OrderType("PUB");

    public static final OrderType SPR = new OrderType("SPR");

    public static final OrderType H3K = new OrderType("H3K");

    /**
     * Used by the parser; the value is set and checked in endElement.
     */
    public OrderType()
    {

    }

    public OrderType(String orderType)
    {
        super(orderType);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof OrderType))
            return false;
        return this.value.equals(((OrderType) obj).value);
    }

    @Override
    public int hashCode()
    {
        return this.value.hashCode();
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException
    {
        // Only the format is checked; the condensed value is not matched against the constants.
        this.value = ((StringParser) parser).getCondensed();
        checkPattern(PATTERN);
    }

}
