/*
 * Holds the order data of an HPD response as a root XML element with an access-parameters child
 * and a protocol-parameters child. Output goes through addNamespaceDecls, addAttributes and
 * printValue, which writes the two children in that order. Input goes through createChild, which
 * builds and stores each child as its tag arrives, and endElement, which checks the sequence when
 * the element closes. The getters return whatever was passed in or parsed.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import org.xml.sax.SAXException;

public class HPDResponseOrderData extends EbicsRootElement {

	private static final long serialVersionUID = 1L;
	/**
	 * Supplies both the default namespace and the schema location, and is final, so a parsed
	 * instance keeps the version it was created with.
	 */
	private final ProtocolVersion version;
	private HPDAccessParams accessParams;
	private HPDProtocolParams protocolParams;

	public HPDResponseOrderData(ProtocolVersion version) {
		this.version = version;
	}

	public HPDResponseOrderData(ProtocolVersion version, HPDAccessParams accessParams, HPDProtocolParams protocolParams) {
		this.version = version;
		this.accessParams = accessParams;
		this.protocolParams = protocolParams;
	}

	@Override
	public void addNamespaceDecls(EbicsPrintStream ps) {
		ps.addNamespaceDecl("", version.getNamespace());
		ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	@Override
	public String name() {
		return "HPDResponseOrderData";
	}


	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		// The schemaLocation value is derived from the version when writing, but setAttributes
		// ignores it when reading, so it is never stored.
		ps.addAttribute("xsi:schemaLocation", version.getOrdersSchemaLocation());
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		// Both children must be non-null here; the one-argument constructor leaves them null until
		// parsing fills them in.
		accessParams.printOut("AccessParams", ps);
		protocolParams.printOut("ProtocolParams", ps);
	}

	@Override
	protected EbicsElement createChild(final ElementParser parser, final String uri, final String localName, final String qName)
	throws SAXException {
		if (parser.isParentUri(uri)) {
			// Indexes 0 and 1 given to allowChild follow the print order in printValue; an unknown
			// name or a foreign namespace falls through to null.
			if (localName.equals("AccessParams") && parser.allowChild(0)) {
				return accessParams = new HPDAccessParams();
			}
			if (localName.equals("ProtocolParams") && parser.allowChild(1)) {
				return protocolParams = new HPDProtocolParams();
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// Index 1 is the last child, ProtocolParams.
		parser.checkLastMandatory(1);
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) {
		attributes.ignore("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
	}

	public HPDAccessParams getAccessParams() {
		return accessParams;
	}

	public HPDProtocolParams getProtocolParams() {
		return protocolParams;
	}
}
