/*
 * Models the response body: an optional DataTransfer, a mandatory authenticated ReturnCode and an
 * optional bank-parameter timestamp. Parsing fills the fields through createChild, and printValue
 * writes them back in the same order. EbicsResponse reads the return code in checkOK and the
 * timestamp through getTimestampBankParameters.
 */
package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.request.DataTransfer;
import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;

import org.xml.sax.SAXException;

public class ResponseBody extends EbicsElement {
    private static final long serialVersionUID = 1L;

    private DataTransfer dataTransfer;
    private AuthenticatedReturnCode returnCode;
    private AuthenticatedTimeStamp timestampBankParameter;

    public ResponseBody() {
    }

    public ResponseBody(final DataTransfer dataTransfer,
            final AuthenticatedReturnCode returnCode) {
        this.dataTransfer = dataTransfer;
        this.returnCode = returnCode;
    }

    public DataTransfer getDataTransfer() {
        return dataTransfer;
    }

    public AuthenticatedReturnCode getReturnCode() {
        return returnCode;
    }

    public AuthenticatedTimeStamp getTimestampBankParameter() {
        return timestampBankParameter;
    }

    public void setTimestampBankParameter(
            final AuthenticatedTimeStamp timestampBankParameter) {
        this.timestampBankParameter = timestampBankParameter;
    }

    @Override
    public void printValue(final EbicsPrintStream ps) {
        // Only returnCode is printed without a null check, so a body made by the no-argument
        // constructor must be filled before printing.
        if (dataTransfer != null)
            dataTransfer.printOut("DataTransfer", ps);
        returnCode.printOut("ReturnCode", ps);
        if (timestampBankParameter != null)
            timestampBankParameter.printOut("TimestampBankParameter", ps);
    }

    @Override
    protected EbicsElement createChild(final ElementParser parser,
            final String uri, final String localName, final String qName)
            throws SAXException {

        // Positions follow the print order: DataTransfer 0, ReturnCode 1, TimestampBankParameter
        // 2.
        if (parser.isParentUri(uri))
            if ("DataTransfer".equals(localName) && parser.allowChild(0))
                return dataTransfer = new DataTransfer();
            else if ("ReturnCode".equals(localName) && parser.allowChild(-1, 1))
                return returnCode = new AuthenticatedReturnCode();
            else if ("TimestampBankParameter".equals(localName)
                    && parser.allowChild(2))
                return timestampBankParameter = new AuthenticatedTimeStamp();
        return null;
    }

    @Override
    protected void endElement(final ElementParser parser) throws SAXException {
        // 1 is ReturnCode, the one child printValue always writes.
        parser.checkLastMandatory(1);
    }
}
