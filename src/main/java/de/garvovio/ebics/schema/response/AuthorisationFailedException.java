/*
 * Exception for a failed order-type authorisation, carrying the authenticated code
 * EBICS_AUTHORISATION_ORDER_TYPE_FAILED.
 */
package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;

public class AuthorisationFailedException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public AuthorisationFailedException() {
        super(AuthenticatedReturnCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED);
    }
}
