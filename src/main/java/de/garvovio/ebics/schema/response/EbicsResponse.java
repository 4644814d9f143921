/*
 * Models the ebicsResponse document: a header, an optional AuthSignature and a body, with Version
 * and Revision attributes. For parsing, createParser makes an empty instance with only the version
 * set and wraps it in an EbicsRootParser, which fills the parts through createChild. For writing,
 * the public constructor fixes revision 1, and addNamespaceDecls, addAttributes and printValue
 * produce the XML. checkOK raises an EbicsException from the return codes in the header and body.
 */
package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.signature.Signature;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.io.File;

import org.xml.sax.SAXException;

public class EbicsResponse extends MinimalEbicsResponse {
    /**
     * One schemaLocation value per version: a namespace and a schema URL separated by a space.
     * addAttributes indexes it by getVersion() minus 2, so a version number of 2 selects the first
     * entry and 4 the third.
     */
    private final static String[] SCHEMA_LOCATIONS = new String[] {
            ProtocolVersion.H002.getNamespace()
                    + " http://www.ebics.org/H002/ebics_response.xsd",
            ProtocolVersion.H003.getNamespace()
                    + " http://www.ebics.org/H003/ebics_response.xsd",
            ProtocolVersion.H004.getNamespace()
                    + " http://www.ebics.org/H004/ebics_response_H004.xsd" };
    private static final long serialVersionUID = 1L;

    private ProtocolVersion version;

    private int revision;

    private ResponseHeader header;

    private Signature signature = null;

    private ResponseBody body;

    private EbicsResponse() {
    }

    public EbicsResponse(final ProtocolVersion version,
            final ResponseHeader header, final ResponseBody body) {
        this.version = version;
        this.revision = 1;
        this.header = header;
        this.body = body;
    }

    @Override
    public String name() {
        return "ebicsResponse";
    }

    public ResponseBody getBody() {
        return body;
    }

    public ResponseHeader getHeader() {
        return header;
    }

    public int getRevision() {
        return revision;
    }

    public Signature getAuthSignature() {
        return signature;
    }

    @Override
    public AuthenticatedTimeStamp getTimestampBankParameters() {
        return body.getTimestampBankParameter();
    }

    public ProtocolVersion getVersion() {
        return version;
    }

    public void checkOK() throws EbicsException {
        // The mutable header's code is checked before the body's, so when both report errors, the
        // header's exception is the one thrown.
        header.getMutable().throwException();
        body.getReturnCode().throwException();
    }

    /**
     * Being transient, this field is left out when the response is serialised.
     */
    public transient File logFile;

    @Override
    protected void addAttributes(final EbicsPrintStream ps) {
        ps.addAttribute("xsi:schemaLocation",
                SCHEMA_LOCATIONS[version.getVersion() - 2]);
        ps.addAttribute("Version", version.getValue());
        ps.addAttribute("Revision", Integer.toString(revision));
    }

    @Override
    protected void setAttributes(final EbicsAttributes attributes)
            throws SAXException {
        // The expected value is the version set in createParser, so the parsed Version attribute
        // is checked against the parser's own version.
        attributes.checkFixed("Version", version.getValue());
        revision = attributes.getInt("Revision", 1);
        // Revision defaults to 1 when absent and must lie in 1 to 99; for example, Revision="100"
        // throws SAXException.
        if (!(revision >= 1 && revision <= 99))
            throw new SAXException("Ebics revision=" + revision
                    + " out of range");
    }

    @Override
    public void printValue(final EbicsPrintStream ps) {
        header.printOut("header", ps);
        if (signature != null)
            signature.printOut("AuthSignature", ps);
        body.printOut("body", ps);
    }

    public void setAuthSignature(final Signature signature) {
        this.signature = signature;
    }

    @Override
    public void addNamespaceDecls(final EbicsPrintStream ps) {
        ps.addNamespaceDecl("", version.getNamespace());
        ps.addNamespaceDecl("ds", "http://www.w3.org/2000/09/xmldsig#");
        // The xsi prefix declared here is the one addAttributes uses for xsi:schemaLocation.
        ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    }

    @Override
    protected EbicsElement createChild(final ElementParser parser,
            final String uri, final String localName, final String qName)
            throws SAXException {
        // header at 0 and body at 2 are written unconditionally by printValue; AuthSignature at 1
        // may be absent.
        if (parser.isParentUri(uri))
            if (localName.equals("header") && parser.allowChild(0))

                return header = new ResponseHeader();
            else if (localName.equals("AuthSignature") && parser.allowChild(1))
                return signature = new Signature();
            else if (localName.equals("body") && parser.allowChild(0, 2))
                return body = new ResponseBody();
        return null;
    }

    @Override
    public void endElement(final ElementParser parser) throws SAXException {
        parser.checkLastMandatory(2);
    }

    public static ElementParser createParser(final ProtocolVersion version) {
        final EbicsResponse r = new EbicsResponse();
        // The version must be set before parsing, since setAttributes and addNamespaceDecls read
        // it.
        r.version = version;
        return new EbicsRootParser(version.getNamespace(), r);
    }
}
