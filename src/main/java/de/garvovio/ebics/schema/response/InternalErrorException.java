package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

/**
 * Always carries the internal error return code; the message is kept as the exception's detail.
 */
public class InternalErrorException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public InternalErrorException(String message) {
        super(ReturnCode.EBICS_INTERNAL_ERROR, message);
    }
}
