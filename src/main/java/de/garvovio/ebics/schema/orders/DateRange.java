/*
 * Holds a start and an end date, parsed from Start and End children and printed in that order.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.XMLDate;

import org.xml.sax.SAXException;

public class DateRange extends EbicsElement {
    private static final long serialVersionUID = 1L;
    private XMLDate start;
    private XMLDate end;

    public DateRange() {
    }
    
    public DateRange(XMLDate start, XMLDate end) {
        this.start = start;
        this.end = end;
    }
    
    public XMLDate getEnd() {
        return end;
    }
    public XMLDate getStart() {
        return start;
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri,
            String localName, String qName) throws SAXException {
        // Start must take slot 0 and End slot 1; other tags yield null. No check is made that the
        // start precedes the end.
        if (parser.isParentUri(uri)) {
            if (localName.equals("Start") && parser.allowChild(0))
                return start = new XMLDate();
            else if (localName.equals("End") && parser.allowChild(1))
                return end = new XMLDate();
        }
        return null;
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException {
        // Requires the children up to slot 1, so a range without End is rejected when it closes.
        parser.checkLastMandatory(1);
    }

    @Override
    public void printValue(EbicsPrintStream ps) {
        // Both dates must be non-null, as the two-argument constructor or a complete parse leaves
        // them.
        start.printOut("Start", ps);
        end.printOut("End", ps);
    }
}
