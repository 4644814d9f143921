/*
 * Exception for an invalid order type, carrying the return code EBICS_INVALID_ORDER_TYPE.
 */
package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

public class InvalidOrderTypeException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public InvalidOrderTypeException() {
        super(ReturnCode.EBICS_INVALID_ORDER_TYPE);
    }

}
