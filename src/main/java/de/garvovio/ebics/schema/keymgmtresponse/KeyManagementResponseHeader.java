/*
 * Represents the header of a key management response, whose static part is always empty and whose
 * only data is the mutable part. On output it writes the authenticate attribute, then the shared
 * EmptyElement as static, then mutable. On input checkFixed verifies the attribute, and
 * createChild returns the same EmptyElement for static, so nothing is stored for it. endElement
 * then checks the required children.
 */
package de.garvovio.ebics.schema.keymgmtresponse;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.EmptyElement;

import org.xml.sax.SAXException;

/**
 * Header of a key management response, marked authenticate="true": an empty static part (0) and
 * the mutable part (1).
 */
public class KeyManagementResponseHeader extends EbicsElement {
    private static final long serialVersionUID = 1L;
    private KeyManagementResponseMutableHeader mutable;

    public KeyManagementResponseHeader() {
    }

    public KeyManagementResponseHeader(KeyManagementResponseMutableHeader mutable) {
        this.mutable = mutable;
    }

    public KeyManagementResponseMutableHeader getMutable() {
        return mutable;
    }

    @Override
    protected void addAttributes(EbicsPrintStream ps) {
        ps.addAttribute("authenticate", "true");
    }

    @Override
    protected void setAttributes(EbicsAttributes attributes) throws SAXException {
        attributes.checkFixed("authenticate", "true");
    }

    @Override
    public void printValue(EbicsPrintStream ps) {
        EmptyElement.INSTANCE.printOut("static", ps);
        mutable.printOut("mutable", ps);
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri,
            String localName, String qName) throws SAXException {
        if (parser.isParentUri(uri)) {
            // The shared EmptyElement instance is returned for every static tag, so the header
            // keeps no field for it.
            if (localName.equals("static") && parser.allowChild(0))
                return EmptyElement.INSTANCE;
            else if (localName.equals("mutable") && parser.allowChild(1))
                return mutable = new KeyManagementResponseMutableHeader();
        }
        return null;
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException {
        // 1 is the position of the mutable part, the last required child.
        parser.checkLastMandatory(1);
    }
}
