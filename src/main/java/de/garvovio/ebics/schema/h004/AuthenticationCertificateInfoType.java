/*
 * Adds the AuthenticationVersion element to the certificate info, at position 1 after the
 * ds:X509Data handled by the base class. Parsing asks the base class first and only then takes the
 * version. Printing writes the base content and then the version, and the base endElement requires
 * position 1 to have been reached.
 */
package de.garvovio.ebics.schema.h004;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.signature.X509Data;
import de.garvovio.ebics.schema.types.AuthenticationVersion;

import org.xml.sax.SAXException;

/**
 * Certificates of the authentication key, followed by its AuthenticationVersion.
 */
public class AuthenticationCertificateInfoType extends CertificateInfoType {

    private static final long serialVersionUID = 1L;
    private AuthenticationVersion authenticationVersion;

    public AuthenticationCertificateInfoType() {
    }

    public AuthenticationCertificateInfoType(X509Data x509Data, AuthenticationVersion authenticationVersion) {
        super(x509Data);
        this.authenticationVersion = authenticationVersion;
    }

    public AuthenticationVersion getAuthenticationVersion() {
        return authenticationVersion;
    }

    @Override
    protected void printValue(EbicsPrintStream ps) {
        super.printValue(ps);
        authenticationVersion.printOut("AuthenticationVersion", ps);
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName)
            throws SAXException {
        // The base class claims ds:X509Data at position 0, and anything it returns is passed on
        // unchanged.
        EbicsElement e = super.createChild(parser, uri, localName, qName);
        if (e != null) {
            return e;
        }
        // The version must be in the parent's namespace, unlike X509Data, which is matched in the
        // signature namespace.
        if (parser.isParentUri(uri) && localName.equals("AuthenticationVersion") && parser.allowChild(1)) {
            return authenticationVersion = new AuthenticationVersion();
        }
        return null;
    }
}
