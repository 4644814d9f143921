/*
 * Signals a failed signature check through EbicsException with
 * EBICS_SIGNATURE_VERIFICATION_FAILED, taken from AuthenticatedReturnCode rather than ReturnCode.
 */
package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;

/**
 * Always carries the signature verification failure return code.
 */
public class SignatureVerificationFailedException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public SignatureVerificationFailedException() {
        super(AuthenticatedReturnCode.EBICS_SIGNATURE_VERIFICATION_FAILED);
    }
}
