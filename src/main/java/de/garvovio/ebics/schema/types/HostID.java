/*
 * Holds a host identifier whose condensed text must have at least one character and at most 8
 * under the H002 namespace or 35 otherwise, so a 10-character ID parses only outside H002.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import org.xml.sax.SAXException;

public class HostID extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	public HostID() {
		super();
	}

	public HostID(String value) {
		super(value);
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		value = ((StringParser) parser).getCondensed();
		this.checkMinLength(1);
		if (parser.getParentUri().equals(ProtocolVersion.H002.getNamespace())) {
			this.checkMaxLength(8);
		} else {
			this.checkMaxLength(35);
		}
	}
}
