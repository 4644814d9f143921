/*
 * Represents the H3K order data as a root element in the H004 order namespace: three certificate
 * infos, then PartnerID and UserID. createChild accepts each child only at its fixed position, 0
 * to 4, and stores it; endElement requires UserID to have been reached; printValue writes the five
 * in the same order. When printing, it declares the default, ds and xsi namespaces and a
 * schemaLocation; when parsing, schemaLocation is ignored rather than checked.
 */
package de.garvovio.ebics.schema.h004;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.UserID;

import org.xml.sax.SAXException;

/**
 * H3K order data (H004): the certificates of all three keys, then PartnerID and UserID, at
 * positions 0 to 4.
 */
public class H3KRequestOrderDataType extends EbicsRootElement {

    private static final long serialVersionUID = 1L;
    private SignatureCertificateInfoType signatureCertificateInfo;
    private AuthenticationCertificateInfoType authenticationCertificateInfo;
    private EncryptionCertificateInfoType encryptionCertificateInfo;
    private PartnerID partnerID;
    private UserID userID;

    public H3KRequestOrderDataType() {
    }

    public H3KRequestOrderDataType(SignatureCertificateInfoType signatureCertificateInfo,
            AuthenticationCertificateInfoType authenticationCertificateInfo,
            EncryptionCertificateInfoType encryptionCertificateInfo, PartnerID partnerID, UserID userID) {
        // Takes the five children as given; printValue later prints them in the order of these
        // parameters.
        this.signatureCertificateInfo = signatureCertificateInfo;
        this.authenticationCertificateInfo = authenticationCertificateInfo;
        this.encryptionCertificateInfo = encryptionCertificateInfo;
        this.partnerID = partnerID;
        this.userID = userID;
    }

    public SignatureCertificateInfoType getSignatureCertificateInfo() {
        return signatureCertificateInfo;
    }

    public AuthenticationCertificateInfoType getAuthenticationCertificateInfo() {
        return authenticationCertificateInfo;
    }

    public EncryptionCertificateInfoType getEncryptionCertificateInfo() {
        return encryptionCertificateInfo;
    }

    public PartnerID getPartnerID() {
        return partnerID;
    }

    public UserID getUserID() {
        return userID;
    }

    @Override
    protected void addAttributes(EbicsPrintStream ps) {
        // The schema location comes from ProtocolVersion.H004, matching the namespace declared in
        // addNamespaceDecls.
        ps.addAttribute("xsi:schemaLocation", ProtocolVersion.H004.getOrdersSchemaLocation());
    }

    @Override
    protected void setAttributes(EbicsAttributes attributes) throws SAXException {
        // Ignored while parsing, so the value in a received document is accepted without being
        // compared with the one addAttributes prints.
        attributes.ignore(EbicsAttributes.SCHEMA_NS, "schemaLocation");
    }

    @Override
    protected void printValue(EbicsPrintStream ps) {
        // Every field is printed without a null check, so an instance built by the constructor
        // needs all five values non-null before printing.
        signatureCertificateInfo.printOut("SignatureCertificateInfo", ps);
        authenticationCertificateInfo.printOut("AuthenticationCertificateInfo", ps);
        encryptionCertificateInfo.printOut("EncryptionCertificateInfo", ps);
        partnerID.printOut("PartnerID", ps);
        userID.printOut("UserID", ps);
    }

    @Override
    protected void addNamespaceDecls(EbicsPrintStream ps) {
        ps.addNamespaceDecl("", ProtocolVersion.H004.getNamespace());
        // ds is needed by the ds:X509Data inside each certificate info, and xsi by the
        // schemaLocation attribute.
        ps.addNamespaceDecl("ds", EbicsAttributes.SIGNATURE_NS);
        ps.addNamespaceDecl("xsi", EbicsAttributes.SCHEMA_NS);
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName)
            throws SAXException {
        if (parser.isParentUri(uri)) {
            // The positions given to allowChild follow the order in printValue; a name that
            // matches nothing, or a namespace other than the parent's, yields null.
            if (localName.equals("SignatureCertificateInfo") && parser.allowChild(0)) {
                return signatureCertificateInfo = new SignatureCertificateInfoType();
            } else if (localName.equals("AuthenticationCertificateInfo") && parser.allowChild(1)) {
                return authenticationCertificateInfo = new AuthenticationCertificateInfoType();
            } else if (localName.equals("EncryptionCertificateInfo") && parser.allowChild(2)) {
                return encryptionCertificateInfo = new EncryptionCertificateInfoType();
            } else if (localName.equals("PartnerID") && parser.allowChild(3)) {
                return partnerID = new PartnerID();
            } else if (localName.equals("UserID") && parser.allowChild(4)) {
                return userID = new UserID();
            }
        }
        return null;
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException {
        // 4 is the UserID position, the last mandatory child, so order data that ends before
        // UserID fails.
        parser.checkLastMandatory(4);
    }
}
