package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

/**
 * Always carries the bank key update required return code.
 */
public class BankPubKeyUpdateRequiredException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public BankPubKeyUpdateRequiredException() {
        super(ReturnCode.EBICS_BANK_PUBKEY_UPDATE_REQUIRED);
    }
}
