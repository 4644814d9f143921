/*
 * Holds the protocol, authentication, encryption and signature versions a bank supports. Each sits
 * in its own GenericListElement, created with the class of the version type it holds. The four
 * list elements exist from construction, so the constructor adds to lists that already exist
 * rather than creating them. Parsing hands back the existing list element for each tag and fills
 * it in place. Printing writes all four in a fixed order.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.GenericListElement;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;

import java.util.List;

import org.xml.sax.SAXException;

/**
 * The versions the bank supports, each a blank-separated list: Protocol 0, Authentication 1,
 * Encryption 2, Signature 3.
 */
public class HPDVersion extends EbicsElement {
	private static final long serialVersionUID = 1L;

	/**
	 * The class argument tells each list element which version type it holds; these objects are
	 * never reassigned.
	 */
	private GenericListElement<ProtocolVersion> protocol = new GenericListElement<ProtocolVersion>(ProtocolVersion.class);
	private GenericListElement<AuthenticationVersion> authentication = new GenericListElement<AuthenticationVersion>(AuthenticationVersion.class);
	private GenericListElement<EncryptionVersion> encryption = new GenericListElement<EncryptionVersion>(EncryptionVersion.class);
	private GenericListElement<SignatureVersion> signature = new GenericListElement<SignatureVersion>(SignatureVersion.class);

	public HPDVersion() {
	}

	public HPDVersion(List<ProtocolVersion> protocol, List<AuthenticationVersion> authentication,
			List<EncryptionVersion> encryption, List<SignatureVersion> signature) {
		// Adds the given items to the lists held by the elements; the caller's lists themselves
		// are not kept.
		this.protocol.getList().addAll(protocol);
		this.authentication.getList().addAll(authentication);
		this.encryption.getList().addAll(encryption);
		this.signature.getList().addAll(signature);
	}

	public List<ProtocolVersion> getProtocol() {
		return protocol.getList();
	}

	public List<AuthenticationVersion> getAuthentication() {
		return authentication.getList();
	}

	public List<EncryptionVersion> getEncryption() {
		return encryption.getList();
	}

	public List<SignatureVersion> getSignature() {
		return signature.getList();
	}

	@Override
	protected void printValue(EbicsPrintStream ps) {
		protocol.printOut("Protocol", ps);
		authentication.printOut("Authentication", ps);
		encryption.printOut("Encryption", ps);
		signature.printOut("Signature", ps);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
			// Returns the existing list element instead of a new one, so parsed values land in the
			// same objects the getters read.
			if (localName.equals("Protocol") && parser.allowChild(0))
				return protocol;
			else if (localName.equals("Authentication") && parser.allowChild(1))
				return authentication;
			else if (localName.equals("Encryption") && parser.allowChild(2))
				return encryption;
			else if (localName.equals("Signature") && parser.allowChild(3))
				return signature;
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// 3 is the position of Signature, the last child.
		parser.checkLastMandatory(3);
	}
}
