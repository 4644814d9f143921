package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.EbicsRootElement;

/**
 * What every response of the bank offers: the time stamp of the bank parameters.
 */
public abstract class MinimalEbicsResponse extends EbicsRootElement {
    private static final long serialVersionUID = 1L;

    /**
     * Null when the response carries no TimestampBankParameter.
     */
    public abstract AuthenticatedTimeStamp getTimestampBankParameters();
}
