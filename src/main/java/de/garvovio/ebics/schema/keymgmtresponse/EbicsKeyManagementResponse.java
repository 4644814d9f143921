/*
 * Models the key-management response document as a tree of a header and a body, used both to build
 * a response and to read one with SAX. Reading starts from createParser, which wraps an instance
 * in a root parser bound to the protocol version's namespace; the parser then calls setAttributes
 * for the root tag, createChild for each child and endElement when the tag closes. Writing walks
 * the same tree: namespace declarations, then attributes, then header and body through printValue.
 * checkOK turns the return codes of a parsed or built response into exceptions.
 */
package de.garvovio.ebics.schema.keymgmtresponse;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.response.AuthenticatedTimeStamp;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.response.MinimalEbicsResponse;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.io.File;

import org.xml.sax.SAXException;

public class EbicsKeyManagementResponse extends MinimalEbicsResponse {
    private static final long serialVersionUID = 1L;
    /**
     * Indexed by the protocol version number minus 2, so a version reporting 2 picks the first
     * entry, 3 the second and 4 the third.
     */
    private static final String[] SCHEMA_LOCATIONS = {
            ProtocolVersion.H002.getNamespace()
            + " http://www.ebics.org/H002/ebics_keymgmt_response.xsd",
            ProtocolVersion.H003.getNamespace()
            + " http://www.ebics.org/H003/ebics_keymgmt_response.xsd",
            ProtocolVersion.H004.getNamespace()
            + " http://www.ebics.org/H004/ebics_keymgmt_response_H004.xsd" };

    private ProtocolVersion version;
    /**
     * Stays 0 after the version-only constructor until setAttributes reads the Revision attribute;
     * the full constructor sets 1.
     */
    private int revision;
    private KeyManagementResponseHeader header;
    private KeyManagementResponseBody body;
    public File logFile;
    
    public EbicsKeyManagementResponse(ProtocolVersion version) {
        this.version = version;
    }
    
    public EbicsKeyManagementResponse(ProtocolVersion version, KeyManagementResponseHeader header, KeyManagementResponseBody body) {
        this.version = version;
        this.revision = 1;
        this.header = header;
        this.body = body;
      
    }
    
    @Override
    public String name() {
        return "ebicsKeyManagementResponse";
    }

    public KeyManagementResponseBody getBody() {
        return body;
    }
    
    public KeyManagementResponseHeader getHeader() {
        return header;
    }
    
    public ProtocolVersion getVersion() {
        return version;
    }
    
    public int getRevision() {
        return revision;
    }

    /**
     * The header's return code is checked first, with its report text, then the body's, so a
     * header error surfaces before a body error; header and body must both be set.
     */
    public void checkOK() throws EbicsException {
        KeyManagementResponseMutableHeader m = header.getMutable();
        m.getReturnCode().throwException(m.getReportText());
        body.getReturnCode().throwException();
    }
    
    @Override
    public AuthenticatedTimeStamp getTimestampBankParameters() {
        return body.getTimestampBankParameter();
    }
    
    @Override
    protected void addAttributes(EbicsPrintStream ps) {
        ps.addAttribute("xsi:schemaLocation", SCHEMA_LOCATIONS[version.getVersion()-2]);
        ps.addAttribute("Version", version.getValue());
        ps.addAttribute("Revision", Integer.toString(revision));
    }

    @Override
    public void printValue(EbicsPrintStream ps) {
        header.printOut("header", ps);
        body.printOut("body", ps);
    }

    @Override
    public void addNamespaceDecls(EbicsPrintStream ps) {
        ps.addNamespaceDecl("", version.getNamespace());
        ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri,
            String localName, String qName) throws SAXException {
        // The header must take slot 0 and the body slot 1; tags from another namespace or with
        // other names yield null.
        if (parser.isParentUri(uri)) {
            if (localName.equals("header") && parser.allowChild(0))
                return header = new KeyManagementResponseHeader();
            else if (localName.equals("body") && parser.allowChild(1))
                return body = new KeyManagementResponseBody();
        }
        return null;
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException {
        // Requires the mandatory children up to slot 1, so a response without a body is rejected
        // when the root closes.
        parser.checkLastMandatory(1);
    }

    @Override
    protected void setAttributes(EbicsAttributes attributes) throws SAXException {
        // Version must equal the version this instance was created for; a missing Revision
        // defaults to 1, and any value outside 1 to 99 is rejected.
        attributes.checkFixed("Version", version.getValue());
        this.revision = attributes.getInt("Revision", 1);
        if (revision < 1 || revision > 99)
            throw new SAXException("Ebics revision=" + revision + " out of range");
    }

    public static ElementParser createParser(ProtocolVersion version) {
    	EbicsKeyManagementResponse response = new EbicsKeyManagementResponse(version);
        response.version = version;
        return new EbicsRootParser(version.getNamespace(), response);
    }

}
