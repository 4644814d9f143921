/*
 * Signals failed authentication by passing EBICS_AUTHENTICATION_FAILED to EbicsException; it takes
 * no message of its own.
 */
package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

/**
 * Always carries the authentication failure return code.
 */
public class AuthenticationFailedException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException() {
        super(ReturnCode.EBICS_AUTHENTICATION_FAILED);
    }
}
