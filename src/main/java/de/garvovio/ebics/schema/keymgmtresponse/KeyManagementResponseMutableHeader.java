/*
 * Holds the mutable part of a key-management response header: an optional order ID, the return
 * code and its report text. Built headers derive the report text from the return code and a
 * locale; parsed ones fill the fields from child elements, with OrderID accepted only under newer
 * protocol namespaces.
 */
package de.garvovio.ebics.schema.keymgmtresponse;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.ReportText;
import de.garvovio.ebics.schema.types.ReturnCode;

import java.util.Locale;

import org.xml.sax.SAXException;

public class KeyManagementResponseMutableHeader extends EbicsElement {
    private static final long serialVersionUID = 1L;
    private ReturnCode returnCode;
    private ReportText reportText;
    private OrderID orderID;

    public KeyManagementResponseMutableHeader() {
    }
    
    /**
     * The report text is looked up for the given return code and locale, so the two fields match;
     * orderID stays null until setOrderID.
     */
    public KeyManagementResponseMutableHeader(Locale locale, ReturnCode returnCode) {
        this.returnCode = returnCode;
        this.reportText = ReportText.getReportFor(locale, returnCode);
    }
    
    public ReportText getReportText() {
        return reportText;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }
    
    @Override
    public void printValue(EbicsPrintStream ps) {
        // OrderID is written first, before ReturnCode and ReportText, matching its slot 0;
        // returnCode and reportText must be non-null here.
        ps.printOut("OrderID", this.orderID);
        returnCode.printOut("ReturnCode", ps);
        reportText.printOut("ReportText", ps);
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri,
            String localName, String qName) throws SAXException {
        if (parser.isParentUri(uri)) {
            // OrderID is recognised only when the namespace maps to protocol version 4 or higher;
            // under older namespaces the tag falls through and null is returned.
            if (localName.equals("OrderID") && ProtocolVersion.fromNameSpace(uri).getVersion() >= 4 && parser.allowChild(0))
                    return orderID = new OrderID();
            if (localName.equals("ReturnCode") && parser.allowChild(-1, 1))
                return returnCode = new ReturnCode();
            else if (localName.equals("ReportText") && parser.allowChild(2))
                return reportText = new ReportText();
        }
        return null;
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException {
        // Closing the header requires the mandatory children up to position 2, ReturnCode and ReportText.
        parser.checkLastMandatory(2);
    }

	public OrderID getOrderID() {
		return orderID;
	}

	public void setOrderID(OrderID orderID) {
		this.orderID = orderID;
	}
}
