/*
 * Models the authenticated response header and maps it to and from XML. The outer element writes
 * authenticate="true" and checks it on reading, and it holds a static part and a mutable part in
 * that order. The nested StaticHeader holds an optional transaction ID and segment count. Parsing
 * creates each child as its start tag arrives, keyed by local name and index, and the outer
 * endElement checks up to index 1, the mutable part.
 */
package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.NumSegments;
import de.garvovio.ebics.schema.types.TransactionID;

import org.xml.sax.SAXException;

/**
 * Response header, marked authenticate="true": static part (0), mutable part (1).
 */
public class ResponseHeader extends EbicsElement {
    private static final long serialVersionUID = 1L;

    /**
     * Child index 0. printValue prints it without a null check, so it must be set first.
     */
    private StaticHeader staticHeader;

    /**
     * Child index 1, the last mandatory one, as endElement checks.
     */
    private ResponseMutableHeader mutable;

    public ResponseHeader() {
    }

    public ResponseHeader(final StaticHeader staticHeader, final ResponseMutableHeader mutable) {
        this.staticHeader = staticHeader;
        this.mutable = mutable;
    }

    public StaticHeader getStatic() {
        return staticHeader;
    }

    public ResponseMutableHeader getMutable() {
        return mutable;
    }

    @Override
    protected void addAttributes(final EbicsPrintStream ps) {
        // Marks the whole header for the signature reference, which selects every element with
        // authenticate='true'.
        ps.addAttribute("authenticate", "true");
    }

    @Override
    protected void setAttributes(final EbicsAttributes attributes) throws SAXException {
        attributes.checkFixed("authenticate", "true");
    }

    @Override
    public void printValue(final EbicsPrintStream ps) {
        staticHeader.printOut("static", ps);
        mutable.printOut("mutable", ps);
    }

    @Override
    protected EbicsElement createChild(final ElementParser parser,
            final String uri, final String localName, final String qName)
            throws SAXException {
        // The unbraced else binds to the inner if; any other name or namespace returns null.
        if (parser.isParentUri(uri))
            if (localName.equals("static") && parser.allowChild(0))
                return staticHeader = new StaticHeader();
            else if (localName.equals("mutable") && parser.allowChild(1))
                return mutable = new ResponseMutableHeader();
        return null;
    }

    @Override
    protected void endElement(final ElementParser parser) throws SAXException {
        parser.checkLastMandatory(1);
    }

    /**
     * Static response header: TransactionID (0) and NumSegments (1), both optional; the
     * initialisation response of a transaction carries them.
     */
    public static class StaticHeader extends EbicsElement {
        private static final long serialVersionUID = 1L;

        /**
         * Child index 0. It may be null, since printValue writes it through the stream.
         */
        private TransactionID transactionID;

        /**
         * Child index 1, also optional.
         */
        private NumSegments numSegments;

        public StaticHeader() {
        }

        public StaticHeader(final TransactionID transactionID, final NumSegments numSegments) {
            this.transactionID = transactionID;
            this.numSegments = numSegments;
        }

        public TransactionID getTransactionID() {
            return transactionID;
        }

        public NumSegments getNumSegments() {
            return numSegments;
        }

        @Override
        public void printValue(final EbicsPrintStream ps) {
            // Both go through ps.printOut, so a null field is left out of the output.
            ps.printOut("TransactionID", transactionID);
            ps.printOut("NumSegments", numSegments);
        }

        @Override
        protected EbicsElement createChild(final ElementParser parser,
                final String uri, final String localName, final String qName)
                throws SAXException {
            // NumSegments is admitted with the two-argument allowChild(-1, 1), unlike
            // TransactionID's single index.
            if (parser.isParentUri(uri))
                if (localName.equals("TransactionID") && parser.allowChild(0))
                    return transactionID = new TransactionID();
                else if (localName.equals("NumSegments") && parser.allowChild(-1, 1))
                    return numSegments = new NumSegments();
            return null;
        }
    }
}
