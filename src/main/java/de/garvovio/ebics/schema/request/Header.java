/*
 * Holds a request header's static and mutable parts, both required and in that order, with a fixed
 * authenticate attribute. addAttributes writes authenticate="true", and setAttributes checks a
 * parsed header against it. createChild fills staticHeader and mutable as their tags arrive, and
 * endElement checks the last required position.
 */
package de.garvovio.ebics.schema.request;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;

import org.xml.sax.SAXException;

/**
 * Request header, marked authenticate="true": the static part (0), then the mutable part (1).
 */
public class Header extends EbicsElement {
    private static final long serialVersionUID = 1L;

    private Static staticHeader;

    private Mutable mutable;

    public Header() {
    }

    public Header(final Static staticHeader, final Mutable mutable) {
        this.staticHeader = staticHeader;
        this.mutable = mutable;
    }

    public Static getStatic() {
        return staticHeader;
    }

    public Mutable getMutable() {
        return mutable;
    }

    @Override
    protected void addAttributes(final EbicsPrintStream ps) {
        ps.addAttribute("authenticate", "true");
    }

    @Override
    protected void setAttributes(final EbicsAttributes attributes) throws SAXException {
        attributes.checkFixed("authenticate", "true");
    }

    @Override
    public void printValue(final EbicsPrintStream ps) {
        // Both parts must be set, by the constructor or by parsing, before printing; static is
        // always written before mutable.
        staticHeader.printOut("static", ps);
        mutable.printOut("mutable", ps);
    }

    @Override
    protected EbicsElement createChild(final ElementParser parser,
            final String uri, final String localName, final String qName)
            throws SAXException {
        // The else pairs with the inner if, so a tag outside the parent namespace reaches return
        // null.
        if (parser.isParentUri(uri))
            if (localName.equals("static") && parser.allowChild(0))
                return staticHeader = new Static();
            else if (localName.equals("mutable") && parser.allowChild(1))
                return mutable = new Mutable();
        return null;
    }

    @Override
    public void endElement(final ElementParser parser) throws SAXException {
        parser.checkLastMandatory(1);
    }
}
