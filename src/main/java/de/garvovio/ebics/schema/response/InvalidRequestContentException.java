package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

/**
 * Always carries the invalid request content return code.
 */
public class InvalidRequestContentException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public InvalidRequestContentException() {
        super(ReturnCode.EBICS_INVALID_REQUEST_CONTENT);
    }
}
