package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

/**
 * Always carries the unknown transaction ID return code.
 */
public class UnknownTransactionIdException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public UnknownTransactionIdException() {
        super(ReturnCode.EBICS_TX_UNKNOWN_TXID);
    }
}
