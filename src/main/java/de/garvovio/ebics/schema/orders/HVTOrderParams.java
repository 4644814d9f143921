/*
 * Extends HVDOrderParams with an OrderFlags child and a list of Parameter children. printValue
 * writes the superclass's children first and then these two, and createChild likewise offers each
 * element to the superclass before trying its own. The parameter list depends on the constructor.
 * The no-arg constructor gives a growable list that parsing appends to, while the four-argument
 * one gives Collections.emptyList, which is immutable: adding through getParameters then throws
 * UnsupportedOperationException, so replace it with setParameters instead.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.Parameter;
import de.garvovio.ebics.schema.types.PartnerID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.SAXException;

public class HVTOrderParams extends HVDOrderParams {

	private static final long serialVersionUID = 1L;
	private HVTOrderFlags orderFlags;
	private List<Parameter> parameters;

	public HVTOrderParams() {
		this.parameters = new ArrayList<>();
	}

	public HVTOrderParams(final PartnerID partnerID, final OrderType orderType, final OrderID orderID,
			final HVTOrderFlags orderFlags) {
		super(partnerID, orderType, orderID);
		this.orderFlags = orderFlags;
		this.parameters = Collections.emptyList();
	}

	public HVTOrderFlags getOrderFlags() {
		return orderFlags;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(final List<Parameter> parameters) {
		this.parameters = parameters;
	}

	@Override
	public void printValue(final EbicsPrintStream ps) {
		super.printValue(ps);
		// Unlike the parameter list, orderFlags is dereferenced directly, so printing with no
		// flags set throws NullPointerException.
		orderFlags.printOut("OrderFlags", ps);
		ps.printOut("Parameter", parameters);
	}

	@Override
	protected EbicsElement createChild(final ElementParser parser, final String uri, final String localName,
			final String qName) throws SAXException {
		// Superclass elements take precedence; only when it returns null are OrderFlags and
		// Parameter considered.
		final EbicsElement toReturn = super.createChild(parser, uri, localName, qName);
		if (toReturn != null)
			return toReturn;
		else if (parser.isParentUri(uri)) {
			if (localName.equals("OrderFlags") && parser.allowChild(4))
				return orderFlags = new HVTOrderFlags();
			else if (localName.equals("Parameter") && parser.allowOrIsChild(5)) {
				// Appends to the list from the no-arg constructor, the one the parser is expected
				// to use.
				final Parameter p = new Parameter();
				parameters.add(p);
				return p;
			}
		}
		return null;
	}

	@Override
	protected void endElement(final ElementParser parser) throws SAXException {
		// Runs when the element closes and hands the parser index 4 for its final check.
		parser.checkLastMandatory(4);
	}
}
