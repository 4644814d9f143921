/*
 * Represents the root element of an H000 request asking a host which protocol versions it
 * supports, with one HostID as its only child. It is written through addNamespaceDecls,
 * addAttributes and printValue, and rebuilt during parsing by createChild and endElement.
 */
package de.garvovio.ebics.schema.h000;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.HostID;

import org.xml.sax.SAXException;

/**
 * EBICS request for supported protocol versions.
 */
public class EbicsHEVRequest extends EbicsRootElement {
	private static final long serialVersionUID = 1L;

	/**
	 * The XML namespace.
	 */
	public static final String NS = "http://www.ebics.org/H000";
	/**
	 * The XML schema location.
	 */
	public static final String SCHEMA_LOCATION = NS + " http://www.ebics.org/H000/ebics_hev.xsd";

	/**
	 * This is index 0 in the parser calls below, and it stays null after the no-argument
	 * constructor until parsing fills it.
	 */
	private HostID hostID; // 0

	public EbicsHEVRequest() {
	}

	public EbicsHEVRequest(HostID hostID) {
		this.hostID = hostID;
	}

	/**
	 * Returns the requested host ID.
	 *
	 * @return the host ID
	 */
	public HostID getHostID() {
		return hostID;
	}

	@Override
	public void addNamespaceDecls(EbicsPrintStream ps) {
		ps.addNamespaceDecl("", NS);
		ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	@Override
	public String name() {
		return "ebicsHEVRequest";
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("xsi:schemaLocation", SCHEMA_LOCATION);
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		// hostID must be set here, so an instance built with the no-argument constructor can only
		// be printed after parsing.
		hostID.printOut("HostID", ps);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String name) throws SAXException {
		// Any other namespace or element name falls through and gives null.
		if (NS.equals(uri)) {
			if (localName.equals("HostID") && parser.allowChild(0)) {
				return hostID = new HostID();
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		super.endElement(parser);
		parser.checkLastMandatory(0);
	}
}
