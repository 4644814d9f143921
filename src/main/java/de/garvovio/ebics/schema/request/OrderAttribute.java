/*
 * An order attribute whose valid values are the five constants registered in INSTANCES. Parsing
 * reads the condensed text and rejects any value not in the registry. Deserialization maps each
 * value back to its registered constant. Equality and hashing go by value, so a parsed instance
 * equals the constant with the same text.
 */
package de.garvovio.ebics.schema.request;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.response.IncompatibleOrderAttributeException;

import java.io.InvalidObjectException;
import java.util.HashMap;

import org.xml.sax.SAXException;

/**
 * The order attribute of an EBICS order. Only the known attribute values
 * DZNNN, DZHNN, OZHNN, OZNNN and UZHNN are accepted.
 */
public class OrderAttribute extends SimpleStringElement
{

    private static final long serialVersionUID = 1L;

    /**
     * Must be declared before the constants, because each constant's constructor puts itself here
     * while the class initializes; declared later, it would still be null at that point.
     */
    private static final HashMap<String, OrderAttribute> INSTANCES = new HashMap<String, OrderAttribute>(5);

    public static final OrderAttribute DZNNN = new OrderAttribute("DZNNN");

    public static final OrderAttribute DZHNN = new OrderAttribute("DZHNN");

    public static final OrderAttribute OZHNN = new OrderAttribute("OZHNN");

    public static final OrderAttribute OZNNN = new OrderAttribute("OZNNN");

    public static final OrderAttribute UZHNN = new OrderAttribute("UZHNN");

    /**
     * Used by the parser; the value is set in endElement.
     */
    public OrderAttribute()
    {

    }

    private OrderAttribute(String orderAttribute)
    {
        super(orderAttribute);
        OrderAttribute.INSTANCES.put(orderAttribute, this);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof OrderAttribute))
            return false;
        return this.value.equals(((OrderAttribute) obj).value);
    }

    /**
     * Throws unless this attribute has the same value as the required one.
     */
    public void checkAttribute(OrderAttribute mandatoryAttribute)
            throws IncompatibleOrderAttributeException
    {
        if (!mandatoryAttribute.equals(this))
            throw new IncompatibleOrderAttributeException();
    }

    @Override
    public int hashCode()
    {
        return this.value.hashCode();
    }

    /**
     * Replaces a deserialized copy with the registered constant of the same value, keeping one
     * instance per value; an unknown value fails deserialization.
     */
    private Object readResolve() throws InvalidObjectException
    {
        OrderAttribute t = OrderAttribute.INSTANCES.get(this.value);
        if (t == null)
            throw new InvalidObjectException("Illegal OrderAttribute "
                    + this.value);
        return t;
    }

    /**
     * @return true if the bank data or client data (or both) are encrypted in
     *         this order type
     */
    public boolean isEncrypted()
    {
        // Looks only at the third character: DZHNN has 'H' there and returns true, DZNNN has 'N'
        // and returns false.
        return getValue().charAt(2) == 'H';
    }

    @Override
    public void endElement(ElementParser parser) throws SAXException
    {
        // The parsed object keeps its own value and is not swapped for the registered constant;
        // the registry lookup only validates it.
        this.value = ((StringParser) parser).getCondensed();
        OrderAttribute registered = OrderAttribute.INSTANCES.get(this.value);
        if (registered == null)
        {
            throw new SAXException("Illegal order attribute '" + this.value + "'");
        }
    }

}
