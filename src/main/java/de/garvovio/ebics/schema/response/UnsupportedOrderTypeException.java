package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

/**
 * Always carries the unsupported order type return code.
 */
public class UnsupportedOrderTypeException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public UnsupportedOrderTypeException() {
        super(ReturnCode.EBICS_UNSUPPORTED_ORDER_TYPE);
    }
}
