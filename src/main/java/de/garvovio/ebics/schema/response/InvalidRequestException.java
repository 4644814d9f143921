package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

/**
 * Always carries the invalid request return code.
 */
public class InvalidRequestException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public InvalidRequestException() {
        super(ReturnCode.EBICS_INVALID_REQUEST);
    }
}
