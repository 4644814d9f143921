/*
 * Holds a bank's HostID and a growing list of Parameter entries. Printing writes HostID, then
 * every parameter in list order. Parsing stores HostID and appends each Parameter as it starts, so
 * the list ends up in document order.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.Parameter;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * The bank of a partner: HostID 0, then any number of Parameter entries 1.
 */
public class BankInfo extends EbicsElement {
	private static final long serialVersionUID = 1L;

	private HostID hostID;
	private final List<Parameter> parameters = new ArrayList<Parameter>();

	public BankInfo() {
	}

	public BankInfo(HostID hostID) {
		this.hostID = hostID;
	}

	public HostID getHostID() {
		return hostID;
	}

	@Override
	protected void printValue(EbicsPrintStream ps) {
		hostID.printOut("HostID", ps);
		ps.printOut("Parameter", parameters);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
			if (localName.equals("HostID") && parser.allowChild(0))
				return hostID = new HostID();
			else if (localName.equals("Parameter") && parser.allowOrIsChild(0, 1)) {
				Parameter toReturn = new Parameter();
				parameters.add(toReturn);
				return toReturn;
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// Only HostID at position 0 is required; the parameter list may stay empty.
		parser.checkLastMandatory(0);
	}
}
