package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

/**
 * Always carries the transaction aborted return code.
 */
public class TransactionAbortedException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public TransactionAbortedException() {
        super(ReturnCode.EBICS_TX_ABORT);
    }
}
