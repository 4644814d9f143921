package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;

/**
 * Always carries the invalid signer state return code.
 */
public class InvalidSignerStateException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public InvalidSignerStateException() {
        super(AuthenticatedReturnCode.EBICS_INVALID_SIGNER_STATE);
    }
}
