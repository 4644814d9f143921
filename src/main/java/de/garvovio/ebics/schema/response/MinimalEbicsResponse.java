package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.EbicsRootElement;

/**
 * What every response of the bank offers: its return codes and the time stamp of the bank
 * parameters.
 */
public abstract class MinimalEbicsResponse extends EbicsRootElement {
    private static final long serialVersionUID = 1L;

    /**
     * Null when the response carries no TimestampBankParameter.
     */
    public abstract AuthenticatedTimeStamp getTimestampBankParameters();

    /**
     * Throws the exception mapped to the first return code that is not OK.
     */
    public abstract void checkOK() throws EbicsException;
}
