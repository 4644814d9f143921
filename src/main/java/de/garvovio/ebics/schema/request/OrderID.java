/*
 * Order ID element whose parsed text must fit PATTERN: one uppercase letter, then three uppercase
 * letters or digits, such as "A01B".
 */
package de.garvovio.ebics.schema.request;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public class OrderID extends SimpleStringElement
{
    private static final long serialVersionUID = 1L;

    private static final Pattern PATTERN = Pattern.compile("[A-Z]{1}[A-Z0-9]{3}");

    public OrderID()
    {

    }

    public OrderID(String orderID)
    {
        super(orderID);
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException
    {
        // The condensed text is stored first, then checked against PATTERN.
        this.value = ((StringParser) parser).getCondensed();

        checkPattern(PATTERN);
    }

}
