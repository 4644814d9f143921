package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;

/**
 * Always carries the invalid order data format return code.
 */
public class InvalidOrderDataFormatException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public InvalidOrderDataFormatException() {
        super(AuthenticatedReturnCode.EBICS_INVALID_ORDER_DATA_FORMAT);
    }
}
