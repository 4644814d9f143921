/*
 * Signals a duplicate signature through EbicsException with EBICS_DUPLICATE_SIGNATURE, taken from
 * AuthenticatedReturnCode rather than ReturnCode.
 */
package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;

/**
 * Always carries the duplicate signature return code.
 */
public class DuplicateSignatureException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public DuplicateSignatureException() {
        super(AuthenticatedReturnCode.EBICS_DUPLICATE_SIGNATURE);
    }
}
