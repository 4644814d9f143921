package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;

/**
 * Always carries the no download data available return code.
 */
public class NoDownloadDataAvailableException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public NoDownloadDataAvailableException() {
        super(AuthenticatedReturnCode.EBICS_NO_DOWNLOAD_DATA_AVAILABLE);
    }
}
