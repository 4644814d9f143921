/*
 * Adds the SignatureVersion element at position 1 after the ds:X509Data of the base class, in the
 * same way as the authentication and encryption variants. Parsing tries the base class first and
 * then takes the version from the parent's namespace. Printing appends the version after the
 * certificates.
 */
package de.garvovio.ebics.schema.h004;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.signature.X509Data;
import de.garvovio.ebics.schema.types.SignatureVersion;

import org.xml.sax.SAXException;

/**
 * Certificates of the signature key, followed by its SignatureVersion.
 */
public class SignatureCertificateInfoType extends CertificateInfoType {

    private static final long serialVersionUID = 1L;
    private SignatureVersion signatureVersion;

    public SignatureCertificateInfoType() {
    }

    public SignatureCertificateInfoType(X509Data x509Data, SignatureVersion signatureVersion) {
        super(x509Data);
        this.signatureVersion = signatureVersion;
    }

    public SignatureVersion getSignatureVersion() {
        return signatureVersion;
    }

    @Override
    protected void printValue(EbicsPrintStream ps) {
        super.printValue(ps);
        signatureVersion.printOut("SignatureVersion", ps);
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName)
            throws SAXException {
        // A non-null result means the base class took the element as ds:X509Data at position 0.
        EbicsElement e = super.createChild(parser, uri, localName, qName);
        if (e != null) {
            return e;
        }
        // Without this element, the inherited checkLastMandatory(1) rejects the certificate info.
        if (parser.isParentUri(uri) && localName.equals("SignatureVersion") && parser.allowChild(1)) {
            return signatureVersion = new SignatureVersion();
        }
        return null;
    }
}
