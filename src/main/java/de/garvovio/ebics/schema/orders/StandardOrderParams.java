/*
 * Wraps an optional date range for standard order parameters. createChild stores a parsed
 * DateRange, and printValue writes it only when it is set.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;

import org.xml.sax.SAXException;

public class StandardOrderParams extends EbicsElement {

	private static final long						serialVersionUID	= 1L;

	private DateRange								dateRange;

	public StandardOrderParams() {
		super();
	}

	public StandardOrderParams(DateRange dateRange) {
		super();
		this.dateRange = dateRange;
	}

	public DateRange getDateRange() {
		return this.dateRange;
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		// Null is a normal state here, both after the no-argument constructor and when no
		// DateRange child was parsed.
		if (this.dateRange != null) {
			this.dateRange.printOut("DateRange", ps);
		}
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
			if (localName.equals("DateRange") && parser.allowChild(0)) {
				return this.dateRange = new DateRange();
			}
		}
		return null;
	}

}
