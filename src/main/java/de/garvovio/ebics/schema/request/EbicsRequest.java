/*
 * The ebicsRequest root element, holding a header, an optional AuthSignature and a body for one
 * protocol version. On output, addNamespaceDecls and addAttributes emit the namespaces,
 * schemaLocation, Version and a fixed Revision of 1, and printValue writes the children. On input,
 * createParser starts from an empty instance: setAttributes checks Version and reads Revision, and
 * createChild fills the header, signature and body. getNonce and getTimestamp read the static
 * header's initialisation data, and only in the initialisation phase.
 */
package de.garvovio.ebics.schema.request;

import de.garvovio.ebics.schema.AuthenticableRootElement;
import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.response.InvalidRequestException;
import de.garvovio.ebics.schema.signature.Signature;
import de.garvovio.ebics.schema.types.Nonce;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.ebics.schema.types.TransactionPhase;

import org.xml.sax.SAXException;

public class EbicsRequest extends EbicsRootElement implements AuthenticableRootElement
{
    private static final long serialVersionUID = 1L;

    // indexed by protocol version number minus 2
    private static final String[] SCHEMA_LOCATIONS = new String[]
    {
            ProtocolVersion.H002.getNamespace() + " http://www.ebics.org/H002/ebics_request.xsd",
            ProtocolVersion.H003.getNamespace() + " http://www.ebics.org/H003/ebics_request.xsd",
            ProtocolVersion.H004.getNamespace() + " http://www.ebics.org/H004/ebics_request_H004.xsd"};

    /**
     * Set only by setAttributes when parsing; a request built with the public constructor keeps 0
     * here, even though addAttributes writes "1".
     */
    private int revision;

    private ProtocolVersion version;

    private Header header;

    private Signature authSignature = null;

    private de.garvovio.ebics.schema.request.Body body;

    /**
     * Used only by createParser; header and body stay null until createChild fills them during
     * parsing.
     */
    private EbicsRequest(ProtocolVersion version)
    {
        this.version = version;
    }

    public EbicsRequest(ProtocolVersion version, Header header, Body body)
    {
        this.version = version;
        this.header = header;
        this.body = body;
    }

    public int getRevision()
    {
        return this.revision;
    }

    public ProtocolVersion getVersion()
    {
        return this.version;
    }

    public Header getHeader()
    {
        return this.header;
    }

    public Signature getAuthSignature()
    {
        return this.authSignature;
    }

    public void setAuthSignature(Signature signature)
    {
        this.authSignature = signature;
    }

    /**
     * Returns null for every phase other than INITIALIZATION; the header must already be set.
     */
    public Nonce getNonce() throws InvalidRequestException
    {
        TransactionPhase phase = this.header.getMutable().getTransactionPhase();

        if (!phase.equals(TransactionPhase.INITIALIZATION))
            return null;

        return this.header.getStatic().getInitialisation().getNonce();
    }

    public TimeStamp getTimestamp() throws InvalidRequestException
    {
        TransactionPhase phase = this.header.getMutable().getTransactionPhase();

        if (!phase.equals(TransactionPhase.INITIALIZATION))
            return null;

        return this.header.getStatic().getInitialisation().getTimeStamp();
    }

    public de.garvovio.ebics.schema.request.Body getBody()
    {
        return this.body;
    }

    @Override
    public String name()
    {
        return "ebicsRequest";
    }

    @Override
    protected void addAttributes(EbicsPrintStream ps)
    {
        // With version number 3 the index is 1 and the H003 entry is used; a version number
        // outside 2 to 4 would index past the array.
        ps.addAttribute("xsi:schemaLocation",
                        SCHEMA_LOCATIONS[this.version.getVersion() - 2]);
        ps.addAttribute("Version", this.version.getValue());
        // Always written as "1", whatever revision was read when parsing.
        ps.addAttribute("Revision", "1");
    }

    /**
     * Checks Version and reads Revision
     */
    @Override
    public void setAttributes(EbicsAttributes attributes) throws SAXException
    {
        attributes.checkFixed("Version", this.version.getValue());
        // Defaults to 1 when the attribute is absent; accepted values run from 1 to 99, so
        // Revision="100" or "0" is rejected.
        this.revision = attributes.getInt("Revision", 1);
        if (this.revision < 1 || this.revision > 99)
            throw new SAXException("Ebics revision=" + this.revision
                    + " out of range");
    }

    @Override
    public void printValue(EbicsPrintStream ps)
    {
        // Header and body must be set before printing; only the signature is optional.
        this.header.printOut("header", ps);
        if (this.authSignature != null)
            this.authSignature.printOut("AuthSignature", ps);
        this.body.printOut("body", ps);
    }

    @Override
    public void addNamespaceDecls(EbicsPrintStream ps)
    {
        ps.addNamespaceDecl("", this.version.getNamespace());
        ps.addNamespaceDecl("ds", "http://www.w3.org/2000/09/xmldsig#");
        ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri,
            String localName, String qName) throws SAXException
    {
        // The child indices 0, 1 and 2 follow the order printValue writes header, AuthSignature
        // and body.
        if (parser.isParentUri(uri))
        {
            if (localName.equals("header") && parser.allowChild(0))
                return this.header = new Header();
            if (localName.equals("AuthSignature") && parser.allowChild(1))
                return this.authSignature = new Signature();
            else if (localName.equals("body") && parser.allowChild(2))
                return this.body = new Body();
        }
        return null;
    }

    @Override
    public void endElement(ElementParser parser) throws SAXException
    {
        parser.checkLastMandatory(2);
    }

    /**
     * A throwaway instance carries the version into the parser, so setAttributes can compare the
     * document's Version with it.
     */
    public static ElementParser createParser(ProtocolVersion version)
    {
        return new EbicsRequest(version).createParser();

    }

}
