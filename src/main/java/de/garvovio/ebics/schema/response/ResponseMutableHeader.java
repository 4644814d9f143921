/*
 * Models the mutable part of a response header: transaction phase, segment number, order ID,
 * return code and report text. It is filled by createChild during parsing, or by the constructor
 * and setOrderID, and printValue writes it in the same order. throwException passes the return
 * code and report text on, so that EbicsResponse.checkOK can raise an EbicsException.
 */
package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.ReportText;
import de.garvovio.ebics.schema.types.ReturnCode;
import de.garvovio.ebics.schema.types.SegmentNumber;
import de.garvovio.ebics.schema.types.TransactionPhase;

import org.xml.sax.SAXException;

public class ResponseMutableHeader extends EbicsElement {
    private static final long serialVersionUID = 1L;
    private TransactionPhase transactionPhase;
    private SegmentNumber segmentNumber;
    private OrderID orderID;
    private ReturnCode returnCode;
    private ReportText reportText;

    public ResponseMutableHeader() {
    }

    /**
     * The order ID is not a constructor argument; set it with setOrderID when needed.
     */
    public ResponseMutableHeader(final TransactionPhase transactionPhase,
            final SegmentNumber segmentNumber, final ReturnCode returnCode,
            final ReportText reportText) {
        this.transactionPhase = transactionPhase;
        this.segmentNumber = segmentNumber;
        this.returnCode = returnCode;
        this.reportText = reportText;
    }

    public ReportText getReportText() {
        return reportText;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public SegmentNumber getSegmentNumber() {
        return segmentNumber;
    }

    public TransactionPhase getTransactionPhase() {
        return transactionPhase;
    }

    @Override
    public void printValue(final EbicsPrintStream ps) {
        // TransactionPhase, ReturnCode and ReportText are printed through their own printOut and
        // must be set; SegmentNumber and OrderID go through the print stream's printOut instead.
        transactionPhase.printOut("TransactionPhase", ps);
        ps.printOut("SegmentNumber", segmentNumber);
        ps.printOut("OrderID", orderID);
        returnCode.printOut("ReturnCode", ps);
        reportText.printOut("ReportText", ps);
    }

    public void throwException() throws EbicsException {
        // Delegates to the return code along with the report text; ReturnCode.throwException
        // decides whether anything is thrown.
        returnCode.throwException(reportText);
    }

    @Override
    protected EbicsElement createChild(final ElementParser parser,
            final String uri, final String localName, final String qName)
            throws SAXException {

        // OrderID is taken only when the element's namespace maps to a protocol version of 4 or
        // more; in an older namespace it falls through to null.
        if (parser.isParentUri(uri))
            if (localName.equals("TransactionPhase") && parser.allowChild(0))
                return transactionPhase = new TransactionPhase();
            else if (localName.equals("SegmentNumber") && parser.allowChild(1))
                return segmentNumber = new SegmentNumber();
            else if (localName.equals("OrderID")
                    && ProtocolVersion.fromNameSpace(uri).getVersion() >= 4
                    && parser.allowChild(0, 2))
                return orderID = new OrderID();
            else if (localName.equals("ReturnCode") && parser.allowChild(0, 3))
                return returnCode = new ReturnCode();
            else if (localName.equals("ReportText") && parser.allowChild(4))
                return reportText = new ReportText();
        return null;
    }

    @Override
    protected void endElement(final ElementParser parser) throws SAXException {
        // 4 is ReportText, the last child in print order.
        parser.checkLastMandatory(4);
    }

    public OrderID getOrderID() {
        return orderID;
    }

    public void setOrderID(final OrderID orderID) {
        this.orderID = orderID;
    }
}
