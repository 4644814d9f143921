/*
 * Holds the client's digests of the bank's authentication and encryption public keys, both
 * required and in that order. The constructor or createChild sets the two fields. printValue
 * writes Authentication before Encryption, and endElement checks the last required position,
 * Encryption at 1.
 */
package de.garvovio.ebics.schema.request;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyDigest;
import de.garvovio.ebics.schema.types.EncryptionPubKeyDigest;

import org.xml.sax.SAXException;

/**
 * Digests of the bank's public keys as the client knows them: Authentication (0), Encryption (1).
 */
public class BankPubKeyDigests extends EbicsElement {
    private static final long serialVersionUID = 1L;

    private AuthenticationPubKeyDigest authentication;

    private EncryptionPubKeyDigest encryption;

    public BankPubKeyDigests() {
    }

    public BankPubKeyDigests(final AuthenticationPubKeyDigest authentication,
            final EncryptionPubKeyDigest encryption) {
        this.authentication = authentication;
        this.encryption = encryption;
    }

    public AuthenticationPubKeyDigest getAuthentication() {
        return authentication;
    }

    public EncryptionPubKeyDigest getEncryption() {
        return encryption;
    }

    @Override
    public void printValue(final EbicsPrintStream ps) {
        // Both digests must be set before printing, since printOut is called on them directly.
        authentication.printOut("Authentication", ps);
        encryption.printOut("Encryption", ps);
    }

    @Override
    protected EbicsElement createChild(final ElementParser parser,
            final String uri, final String localName, final String qName)
            throws SAXException {
        // The braceless if binds the else to the inner if, so a tag outside the parent namespace
        // falls through to return null.
        if (parser.isParentUri(uri))
            if (localName.equals("Authentication") && parser.allowChild(0))
                return authentication = new AuthenticationPubKeyDigest();
            else if (localName.equals("Encryption") && parser.allowChild(1))
                return encryption = new EncryptionPubKeyDigest();
        return null;
    }

    @Override
    public void endElement(final ElementParser parser) throws SAXException {
        parser.checkLastMandatory(1);
    }
}
