/*
 * Adds a fixed authenticate attribute to the time stamp type: writing adds authenticate="true",
 * and reading passes the attribute to checkFixed with that same value.
 */
package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.types.TimeStamp;

import org.xml.sax.SAXException;

/**
 * Time stamp whose XML carries the fixed attribute authenticate="true", e.g. TimestampBankParameter.
 */
public class AuthenticatedTimeStamp extends TimeStamp {
    private static final long serialVersionUID = 1L;

    public AuthenticatedTimeStamp() {
    }

    @Override
    protected void addAttributes(EbicsPrintStream ps) {
        // The attribute puts this element inside the signature reference, which selects every
        // element with authenticate='true'.
        ps.addAttribute("authenticate", "true");
    }

    @Override
    protected void setAttributes(EbicsAttributes attributes) throws SAXException {
        attributes.checkFixed("authenticate", "true");
    }
}
