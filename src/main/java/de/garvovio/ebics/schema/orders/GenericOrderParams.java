/*
 * Holds a list of named parameters, filled one by one during parsing and printed as repeated
 * Parameter elements.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.Parameter;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class GenericOrderParams extends EbicsElement {
	private static final long serialVersionUID = 1L;
	
	private List<Parameter> parameters = new ArrayList<Parameter>();
	
	public List<Parameter> getParameters() {
		return parameters;
	}
	
	/**
	 * Returns the value of the first parameter, in list order, whose name matches exactly, or null
	 * when none does; name must be non-null.
	 */
	public Parameter.Value getParameter(final String name) {
		for (Parameter p : parameters) {
			if (name.equals(p.getName().getValue())) {
				return p.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Replaces the list reference itself, so later parsing appends to the list passed in.
	 */
	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}
	
	@Override
	protected EbicsElement createChild(ElementParser parser, String uri,
			String localName, String name) throws SAXException {
		if (parser.isParentUri(uri)) {
			// allowOrIsChild lets Parameter repeat at slot 0; each occurrence is appended, so list
			// order is document order and duplicate names are kept.
			if ("Parameter".equals(localName) && parser.allowOrIsChild(0)) {
				Parameter toReturn = new Parameter();
				parameters.add(toReturn);
				return toReturn;
			}
		}
		return null;
	}
	
	@Override
	protected void printValue(EbicsPrintStream ps) {
		
		ps.printOut("Parameter", parameters);
	}
}
