/*
 * Carries the mutable part of a request header and maps it to and from XML. printValue writes
 * TransactionPhase, then SegmentNumber; during parsing createChild creates and stores the child
 * matching each local name in the parent namespace, and endElement calls checkLastMandatory with
 * 0, the index of TransactionPhase.
 */
package de.garvovio.ebics.schema.request;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.SegmentNumber;
import de.garvovio.ebics.schema.types.TransactionPhase;

import org.xml.sax.SAXException;

/**
 * Mutable request header: TransactionPhase (0) and, in the transfer phase, SegmentNumber (1).
 */
public class Mutable extends EbicsElement {
    private static final long serialVersionUID = 1L;

    /**
     * Must be set before printValue, which calls printOut on it without a null check.
     */
    private TransactionPhase transactionPhase;

    private SegmentNumber segmentNumber;

    public Mutable() {
    }

    /**
     * segmentNumber may be null; it is then left out.
     */
    public Mutable(final TransactionPhase transactionPhase, final SegmentNumber segmentNumber) {
        this.transactionPhase = transactionPhase;
        this.segmentNumber = segmentNumber;
    }

    public TransactionPhase getTransactionPhase() {
        return transactionPhase;
    }

    public SegmentNumber getSegmentNumber() {
        return segmentNumber;
    }

    @Override
    public void printValue(final EbicsPrintStream ps) {
        transactionPhase.printOut("TransactionPhase", ps);
        // Printed through the stream rather than through the element, so a null segment number is
        // left out instead of dereferenced.
        ps.printOut("SegmentNumber", segmentNumber);
    }

    @Override
    protected EbicsElement createChild(final ElementParser parser,
            final String uri, final String localName, final String qName)
            throws SAXException {
        // The unbraced else pairs with the inner if; another namespace or another name yields
        // null, and allowChild gets the index that fixes the expected order.
        if (parser.isParentUri(uri))
            if (localName.equals("TransactionPhase") && parser.allowChild(0))
                return transactionPhase = new TransactionPhase();
            else if (localName.equals("SegmentNumber") && parser.allowChild(1))
                return segmentNumber = new SegmentNumber();
        return null;
    }

    @Override
    public void endElement(final ElementParser parser) throws SAXException {
        parser.checkLastMandatory(0);
    }
}
