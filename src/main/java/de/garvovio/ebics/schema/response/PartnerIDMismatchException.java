package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

/**
 * Always carries the partner ID mismatch return code.
 */
public class PartnerIDMismatchException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public PartnerIDMismatchException() {
        super(ReturnCode.EBICS_PARTNER_ID_MISMATCH);
    }
}
