/*
 * Holds the data transfer part of a key management response: the encryption info, and the order
 * data carried as base64. The byte constructor wraps the raw bytes in a Base64Element, and
 * getOrderData unwraps them. Printing writes DataEncryptionInfo, then OrderData. Parsing creates
 * each child on its tag by position, and endElement checks the last required one.
 */
package de.garvovio.ebics.schema.keymgmtresponse;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.DataEncryption;

import org.xml.sax.SAXException;

/**
 * Order data of a key management response (HPB): DataEncryptionInfo (0) with the transaction key
 * for the user, and OrderData (1), compressed and encrypted.
 */
public class KeyManagementResponseDataTransfer extends EbicsElement {
    private static final long serialVersionUID = 1L;
    private DataEncryption dataEncryption;
    private Base64Element orderData;

    public KeyManagementResponseDataTransfer() {
    }

    public KeyManagementResponseDataTransfer(DataEncryption dataEncryption, byte[] orderData) {
        this.dataEncryption = dataEncryption;
        this.orderData = new Base64Element(orderData);
    }

    public DataEncryption getDataEncryption() {
        return dataEncryption;
    }

    /**
     * The bytes as sent: compressed, then encrypted with the transaction key.
     */
    public byte[] getOrderData() {
        // orderData is null until the second constructor or parsing sets it, so one of those must
        // come first.
        return orderData.getValue();
    }

    @Override
    public void printValue(EbicsPrintStream ps) {
        dataEncryption.printOut("DataEncryptionInfo", ps);
        orderData.printOut("OrderData", ps);
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri,
            String localName, String qName) throws SAXException {
        if (parser.isParentUri(uri)) {
            if (localName.equals("DataEncryptionInfo") && parser.allowChild(0))
                return dataEncryption = new DataEncryption();
            else if (localName.equals("OrderData") && parser.allowChild(1))
                return orderData = new Base64Element();
        }
        return null;
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException {
        // 1 is the position of OrderData, the last required child.
        parser.checkLastMandatory(1);
    }
}
