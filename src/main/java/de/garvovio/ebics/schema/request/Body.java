/*
 * Models the three shapes of a request body and picks among them on output by which field is set.
 * Upload content lives in InitialisationBody, a SequenceElement nested inside this class. A
 * receipt goes in transferReceipt. With both fields null the body prints empty.
 */
package de.garvovio.ebics.schema.request;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SequenceElement;
import de.garvovio.ebics.schema.orders.PreValidationRequest;
import de.garvovio.ebics.schema.orders.TransferReceipt;

import org.xml.sax.SAXException;

/**
 * Request body: empty (download requests), PreValidation and DataTransfer (uploads), or a
 * TransferReceipt (receipt phase).
 */
public class Body extends EbicsElement {
    private static final long serialVersionUID = 1L;

    /**
     * Null unless the body holds an upload; set by the constructor or by the first PreValidation
     * or DataTransfer tag.
     */
    private InitialisationBody initialisationBody;

    private TransferReceipt transferReceipt;

    public Body() {
    }

    /**
     * Each constructor sets one field only, so a body built this way is either an upload or a
     * receipt.
     */
    public Body(final InitialisationBody initialisationBody) {
        this.initialisationBody = initialisationBody;
    }

    public Body(final TransferReceipt transferReceipt) {
        this.transferReceipt = transferReceipt;
    }

    public InitialisationBody getInitialisationBody() {
        return initialisationBody;
    }

    public TransferReceipt getTransferReceipt() {
        return transferReceipt;
    }

    @Override
    public void printValue(final EbicsPrintStream ps) {
        // Calls printValue, not printOut, so PreValidation and DataTransfer are written straight
        // into the body with no tag for the sequence itself.
        if (initialisationBody != null)
            initialisationBody.printValue(ps);
        // Goes through the stream's printOut because the receipt is null in upload and download
        // bodies.
        ps.printOut("TransferReceipt", transferReceipt);
    }

    @Override
    protected EbicsElement createChild(final ElementParser parser,
            final String uri, final String localName, final String qName)
            throws SAXException {
        // PreValidation or DataTransfer open the sequence at position 0, which then takes the
        // same element as its first child.
        if (parser.isParentUri(uri))
            if ((localName.equals("PreValidation") || localName.equals("DataTransfer"))
                    && parser.allowChild(0))
                return initialisationBody = new InitialisationBody();
            else if (localName.equals("TransferReceipt") && parser.allowChild(-1, 1))
                return transferReceipt = new TransferReceipt();
        return null;
    }

    /**
     * The optional PreValidation (0), then the DataTransfer (1); no element of its own.
     */
    public static class InitialisationBody extends SequenceElement {
        private static final long serialVersionUID = 1L;

        private PreValidationRequest preValidation;

        private DataTransfer dataTransfer;

        public InitialisationBody() {
        }

        public InitialisationBody(final PreValidationRequest preValidation,
                final DataTransfer dataTransfer) {
            this.preValidation = preValidation;
            this.dataTransfer = dataTransfer;
        }

        public PreValidationRequest getPreValidation() {
            return preValidation;
        }

        public DataTransfer getDataTransfer() {
            return dataTransfer;
        }

        @Override
        public void printValue(final EbicsPrintStream ps) {
            // PreValidation may be null and is left to ps.printOut; DataTransfer must be set.
            ps.printOut("PreValidation", preValidation);
            dataTransfer.printOut("DataTransfer", ps);
        }

        @Override
        protected EbicsElement createChild(final ElementParser parser,
                final String uri, final String localName, final String qName)
                throws SAXException {
            // As in the outer body, the braceless else pairs with the inner if, so a tag from a
            // foreign namespace returns null.
            if (parser.isParentUri(uri))
                if (localName.equals("PreValidation") && parser.allowChild(0))
                    return preValidation = new PreValidationRequest();
                else if (localName.equals("DataTransfer") && parser.allowChild(-1, 1))
                    return dataTransfer = new DataTransfer();
            return null;
        }

        @Override
        public void endElement(final ElementParser parser) throws SAXException {
            // 1 is the position of DataTransfer: the upload sequence must contain it, while
            // PreValidation may be missing.
            parser.checkLastMandatory(1);
        }
    }
}
