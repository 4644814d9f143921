/*
 * Models the FDLOrderParams root element: a DateRange, a list of Parameter entries and a
 * FileFormat, at indexes 0, 1 and 2. The protocol version picks the default namespace written by
 * addNamespaceDecls. The FileFormat constructor fixes the version to H003, while a parsed instance
 * takes it from the namespace of its first child. getParameter looks up parameter values by name.
 */
package de.garvovio.ebics.schema.h003;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.orders.DateRange;
import de.garvovio.ebics.schema.types.Parameter;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class FDLOrderParams extends EbicsRootElement {
	private static final long serialVersionUID = 1L;

	public static final String NAME = "FDLOrderParams";

	private DateRange dateRange; // 0
	private List<Parameter> parameters = new ArrayList<Parameter>(); // 1+
	private FileFormat fileFormat; // 2

	/**
	 * This is null after the no-argument constructor until createChild sees a child, and
	 * addNamespaceDecls needs it non-null.
	 */
	private ProtocolVersion version;

	public FDLOrderParams() {
		version = null;
	}

	public FDLOrderParams(FileFormat fileFormat) {
		version = ProtocolVersion.H003;
		this.fileFormat = fileFormat;
	}

	public DateRange getDateRange() {
		return dateRange;
	}

	public void setDateRange(DateRange dateRange) {
		this.dateRange = dateRange;
	}

	/**
	 * Returns a list of additional parameters.
	 *
	 * @return the parameters
	 */
	public List<Parameter> getParameters() {
		return parameters;
	}

	/**
	 * Retrieves the parameter by its name, if it was provided.
	 *
	 * @param name the parameter name
	 * @return the parameter value, or {@link Parameter.Value#EMPTY} if not found
	 */
	public Parameter.Value getParameter(String name) {
		// Returns the value of the first parameter whose name matches, so any later duplicate is
		// ignored. The name must be non-null.
		for (Parameter p : parameters) {
			if (name.equals(p.getName().getValue()))
				return p.getValue();
		}
		// Callers get EMPTY instead of null when nothing matches, including for an empty list.
		return Parameter.Value.EMPTY;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	public FileFormat getFileFormat() {
		return fileFormat;
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String name) throws SAXException {
		if (parser.isParentUri(uri)) {
			// Only the first child sets the version, so later children cannot change it.
			if (version == null) {
				version = ProtocolVersion.fromNameSpace(uri);
			}
			if ("DateRange".equals(localName) && parser.allowChild(0)) {
				return dateRange = new DateRange();
			} else if ("Parameter".equals(localName) && parser.allowOrIsChild(-1, 1)) {
				Parameter toReturn = new Parameter();
				// Each Parameter element is appended, so the list keeps document order.
				parameters.add(toReturn);
				return toReturn;
			} else if ("FileFormat".equals(localName) && parser.allowChild(-1, 2)) {
				return fileFormat = new FileFormat();
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		parser.checkLastMandatory(2);
	}

	@Override
	protected void printValue(EbicsPrintStream ps) {
		ps.printOut("DateRange", dateRange);
		ps.printOut("Parameter", parameters);
		// fileFormat must be non-null, because it is written directly instead of through
		// ps.printOut like the other two.
		fileFormat.printOut("FileFormat", ps);
	}

	@Override
	public String name() {
		return NAME;
	}

	@Override
	protected void addNamespaceDecls(EbicsPrintStream ps) {
		ps.addNamespaceDecl("", version.getNamespace());
	}
}
