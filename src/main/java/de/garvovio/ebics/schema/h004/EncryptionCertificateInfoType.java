/*
 * Adds the EncryptionVersion element at position 1 after the base class's ds:X509Data. createChild
 * lets the base class claim X509Data first and otherwise accepts the version in the parent's
 * namespace. printValue writes the base content and then the version, and the inherited endElement
 * requires the version.
 */
package de.garvovio.ebics.schema.h004;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.signature.X509Data;
import de.garvovio.ebics.schema.types.EncryptionVersion;

import org.xml.sax.SAXException;

/**
 * Certificates of the encryption key, followed by its EncryptionVersion.
 */
public class EncryptionCertificateInfoType extends CertificateInfoType {

    private static final long serialVersionUID = 1L;
    private EncryptionVersion encryptionVersion;

    public EncryptionCertificateInfoType() {
    }

    public EncryptionCertificateInfoType(X509Data x509Data, EncryptionVersion encryptionVersion) {
        super(x509Data);
        this.encryptionVersion = encryptionVersion;
    }

    public EncryptionVersion getEncryptionVersion() {
        return encryptionVersion;
    }

    @Override
    protected void printValue(EbicsPrintStream ps) {
        super.printValue(ps);
        encryptionVersion.printOut("EncryptionVersion", ps);
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName)
            throws SAXException {
        // Delegating first keeps position 0 handled in one place; a non-null result is the new
        // X509Data.
        EbicsElement e = super.createChild(parser, uri, localName, qName);
        if (e != null) {
            return e;
        }
        // Position 1 is the last mandatory position, checked by the base endElement.
        if (parser.isParentUri(uri) && localName.equals("EncryptionVersion") && parser.allowChild(1)) {
            return encryptionVersion = new EncryptionVersion();
        }
        return null;
    }
}
