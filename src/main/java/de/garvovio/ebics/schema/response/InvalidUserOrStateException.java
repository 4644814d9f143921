package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

/**
 * Always carries the invalid user or user state return code.
 */
public class InvalidUserOrStateException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public InvalidUserOrStateException() {
        super(ReturnCode.EBICS_INVALID_USER_OR_USER_STATE);
    }
}
