package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

/**
 * Always carries the unknown host ID return code.
 */
public class UnknownHostIdException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public UnknownHostIdException() {
        super(ReturnCode.EBICS_UNKNOWN_HOSTID);
    }
}
