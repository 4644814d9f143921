package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;

/**
 * Always carries the unknown signer return code.
 */
public class SignerUnknownException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public SignerUnknownException() {
        super(AuthenticatedReturnCode.EBICS_SIGNER_UNKNOWN);
    }
}
