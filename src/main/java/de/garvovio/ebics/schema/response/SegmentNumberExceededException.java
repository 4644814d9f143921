package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

/**
 * Always carries the segment number exceeded return code.
 */
public class SegmentNumberExceededException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public SegmentNumberExceededException() {
        super(ReturnCode.EBICS_TX_SEGMENT_NUMBER_EXCEEDED);
    }
}
