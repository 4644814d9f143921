/*
 * Holds the body of a key-management response: an optional data transfer, a mandatory return code
 * and an optional bank parameter timestamp. createChild stores parsed children in the fields, and
 * printValue writes them back in the same order.
 */
package de.garvovio.ebics.schema.keymgmtresponse;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.response.AuthenticatedTimeStamp;
import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;

import org.xml.sax.SAXException;

public class KeyManagementResponseBody extends EbicsElement {
    private static final long serialVersionUID = 1L;
    private KeyManagementResponseDataTransfer dataTransfer;
    private AuthenticatedReturnCode returnCode;
    private AuthenticatedTimeStamp timestampBankParameter;
    
    public KeyManagementResponseBody() {
    }
    
    public KeyManagementResponseBody(AuthenticatedReturnCode returnCode) {
        this.returnCode = returnCode;
    }

    public KeyManagementResponseDataTransfer getDataTransfer() {
        return dataTransfer;
    }
    public AuthenticatedTimeStamp getTimestampBankParameter() {
        return timestampBankParameter;
    }
    
    public void setTimestampBankParameter(AuthenticatedTimeStamp timestampBankParameter) {
        this.timestampBankParameter = timestampBankParameter;
    }
    
    public void setDataTransfer(KeyManagementResponseDataTransfer dataTransfer) {
        this.dataTransfer = dataTransfer;
    }

    public AuthenticatedReturnCode getReturnCode() {
        return returnCode;
    }

    /**
     * dataTransfer and timestampBankParameter are skipped when null, but returnCode is printed
     * unconditionally and must be set, as it is by the one-argument constructor or by parsing.
     */
    @Override
    public void printValue(EbicsPrintStream ps) {
        if (dataTransfer != null)
            dataTransfer.printOut("DataTransfer", ps);
        returnCode.printOut("ReturnCode", ps);
        if (timestampBankParameter != null)
            timestampBankParameter.printOut("TimestampBankParameter", ps);
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri,
            String localName, String qName) throws SAXException {
        // Slots follow the print order: DataTransfer 0, ReturnCode 1, TimestampBankParameter 2; a
        // name or namespace not listed here yields null.
        if (parser.isParentUri(uri)) {
            if ("DataTransfer".equals(localName) && parser.allowChild(0))
                return dataTransfer = new KeyManagementResponseDataTransfer();
            else if ("ReturnCode".equals(localName) && parser.allowChild(-1,1))
                return returnCode = new AuthenticatedReturnCode();
            else if ("TimestampBankParameter".equals(localName) && parser.allowChild(2))
                return timestampBankParameter = new AuthenticatedTimeStamp();
        }
        return null;
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException {
        // Requires the mandatory children up to slot 1, so a body without ReturnCode is rejected
        // when it closes.
        parser.checkLastMandatory(1);
    }

}
