package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

/**
 * Always carries the incompatible order attribute return code.
 */
public class IncompatibleOrderAttributeException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public IncompatibleOrderAttributeException() {
        super(ReturnCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE);
    }
}
