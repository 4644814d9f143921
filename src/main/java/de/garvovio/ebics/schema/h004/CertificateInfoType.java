/*
 * Base for the three certificate info types: it parses and prints the ds:X509Data child and leaves
 * position 1 to each subclass's version element. endElement checks position 1, so certificate info
 * that ends without the subclass's version fails the parse.
 */
package de.garvovio.ebics.schema.h004;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.signature.X509Data;

import org.xml.sax.SAXException;

/**
 * A key given by its certificates: ds:X509Data (0), then the version element of the subclass (1).
 */
public abstract class CertificateInfoType extends EbicsElement {

    private static final long serialVersionUID = 1L;
    private X509Data x509Data;

    protected CertificateInfoType() {
    }

    protected CertificateInfoType(X509Data x509Data) {
        this.x509Data = x509Data;
    }

    public X509Data getX509Data() {
        return x509Data;
    }

    @Override
    protected void printValue(EbicsPrintStream ps) {
        // Written with the ds prefix, which relies on an enclosing root, such as
        // H3KRequestOrderDataType, declaring ds for the signature namespace.
        x509Data.printOut("ds:X509Data", ps);
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName)
            throws SAXException {
        // Matched by the signature namespace rather than isParentUri, because X509Data does not
        // share the parent's namespace.
        if (EbicsAttributes.SIGNATURE_NS.equals(uri) && localName.equals("X509Data") && parser.allowChild(0)) {
            return x509Data = new X509Data();
        }
        return null;
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException {
        parser.checkLastMandatory(1);
    }
}
