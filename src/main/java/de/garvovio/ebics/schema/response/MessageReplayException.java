package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

/**
 * Always carries the message replay return code.
 */
public class MessageReplayException extends EbicsException {
    private static final long serialVersionUID = 1L;

    public MessageReplayException() {
        super(ReturnCode.EBICS_TX_MESSAGE_REPLAY);
    }
}
