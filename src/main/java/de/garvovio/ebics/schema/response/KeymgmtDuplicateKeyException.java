/*
 * Signals a duplicate key through EbicsException with EBICS_KEYMGMT_DUPLICATE_KEY, taken from
 * AuthenticatedReturnCode rather than ReturnCode.
 */
package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;

/**
 * Always carries the duplicate key return code.
 */
public class KeymgmtDuplicateKeyException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public KeymgmtDuplicateKeyException() {
        super(AuthenticatedReturnCode.EBICS_KEYMGMT_DUPLICATE_KEY);
    }
}
