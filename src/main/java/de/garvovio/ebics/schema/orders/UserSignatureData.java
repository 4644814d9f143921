/*
 * Root element for a set of user signatures whose namespace depends on the protocol version. H002
 * uses its own namespace and orders schema location; every other version uses the S001 signature
 * namespace. createParser builds a fresh root and wraps it in an EbicsRootParser bound to that
 * namespace. Parsed OrderSignature and OrderSignatureData children share one list, and printValue
 * picks each element name by runtime class.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.s001.OrderSignatureDataType;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class UserSignatureData extends EbicsRootElement {

	private static final long		serialVersionUID	= 1L;

	private final List<EbicsElement>	signatures;
	private String					parentUri;

	public UserSignatureData(ProtocolVersion protocolVersion) {
		super();
		// Every version other than H002 maps to the S001 URI. The version itself is not kept
		// beyond this choice.
		parentUri = protocolVersion.equals(ProtocolVersion.H002) ? protocolVersion.getNamespace() : "http://www.ebics.org/S001";
		signatures = new ArrayList<>();
	}

	public List<EbicsElement> getSignatures() {
		return this.signatures;
	}

	@Override
	public void addNamespaceDecls(EbicsPrintStream eps) {
		eps.addNamespaceDecl("", parentUri);
		eps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	@Override
	public String name() {
		return "UserSignatureData";
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		if (parentUri.equals(ProtocolVersion.H002.getNamespace())) {
			ps.addAttribute("xsi:schemaLocation", ProtocolVersion.H002.getOrdersSchemaLocation());
		} else {
			// For S001 this gives the namespace, a space, and the namespace followed by
			// /ebics_signature.xsd, which is the namespace/location pair form that
			// xsi:schemaLocation expects.
			ps.addAttribute("xsi:schemaLocation", parentUri + " " + parentUri + "/ebics_signature.xsd");
		}
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri) && localName.equals("OrderSignature")) {
			OrderSignature o = new OrderSignature();
			signatures.add(o);
			return o;
		} else if (!uri.equals(ProtocolVersion.H002.getNamespace()) && localName.equals("OrderSignatureData")) {
			OrderSignatureDataType o = new OrderSignatureDataType();
			signatures.add(o);
			return o;
		}
		return null;
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		for (EbicsElement os : signatures) {
			if (os instanceof OrderSignature) {
				os.printOut("OrderSignature", ps);
			} else {
				// Anything in the list that is not an OrderSignature is printed as
				// OrderSignatureData, including elements added through getSignatures.
				os.printOut("OrderSignatureData", ps);
			}
		}
	}

	public static ElementParser createParser(ProtocolVersion protocolVersion) {
		UserSignatureData usd = new UserSignatureData(protocolVersion);
		// The parser gets the same root instance, so the signatures it parses can be read
		// afterwards through that root.
		return new EbicsRootParser(usd.parentUri, usd);
	}

}
