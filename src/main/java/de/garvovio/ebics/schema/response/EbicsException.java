/*
 * Exception holding an EBICS return code and an optional report text used in its message.
 */
package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.ReturnCode;

public class EbicsException extends Exception {
    private static final long serialVersionUID = 1L;
    private final ReturnCode returnCode;
    private String reportText;

    public EbicsException(final ReturnCode returnCode, final String message) {
        super(message);
        this.returnCode = returnCode;
    }

    public EbicsException(final ReturnCode returnCode) {
        super(returnCode.getText());
        this.returnCode = returnCode;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getReportText() {
        return reportText;
    }

    public void setReportText(final String reportText) {
        this.reportText = reportText;
    }

    /**
     * Builds its text from the return code on each call, so a message passed to the two-argument
     * constructor is not what this returns; a set report text replaces the code's own text after
     * the colon.
     */
    @Override
    public String getMessage() {
        if (reportText != null)
            return returnCode.getValue() + ':' + reportText;
        else
            return returnCode.getValue() + ':' + returnCode.getText();
    }
}
