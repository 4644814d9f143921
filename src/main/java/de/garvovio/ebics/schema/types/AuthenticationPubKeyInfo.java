/*
 * Extends the public key info element with an AuthenticationVersion child, written after the
 * superclass content and parsed into child slot 2. createChild first lets the superclass claim
 * each element. Only when the superclass returns null does it accept AuthenticationVersion from
 * the parent namespace. endElement passes slot 2 to checkLastMandatory.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;

import org.xml.sax.SAXException;

public class AuthenticationPubKeyInfo extends PubKeyInfo {

	private static final long serialVersionUID = 1L;
	private AuthenticationVersion authenticationVersion;

	public AuthenticationPubKeyInfo() {
		super();
	}

	public AuthenticationPubKeyInfo(PubKeyValue pubKeyValue, AuthenticationVersion authenticationVersion) {
		super(pubKeyValue);
		this.authenticationVersion = authenticationVersion;
	}

	public AuthenticationVersion getAuthenticationVersion() {
		return authenticationVersion;
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		super.printValue(ps);
		// authenticationVersion must be set, by the two-argument constructor or by parsing, or
		// this dereference throws NullPointerException.
		authenticationVersion.printOut("AuthenticationVersion", ps);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName)
			throws SAXException {
		final EbicsElement e = super.createChild(parser, uri, localName, qName);
		if (e != null) {
			return e;
		}
		if (parser.isParentUri(uri)) {
			if (localName.equals("AuthenticationVersion") && parser.allowChild(2)) {
				return authenticationVersion = new AuthenticationVersion();
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		parser.checkLastMandatory(2);
	}
}
