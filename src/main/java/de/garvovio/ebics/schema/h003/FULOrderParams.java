/*
 * Models the FUL order parameters as a root element: repeated Parameter entries followed by one
 * FileFormat. While parsing, createChild fills the list and the file format, and endElement
 * requires the FileFormat. Printing writes the entries in that order under a default namespace
 * taken from version.
 */
package de.garvovio.ebics.schema.h003;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.Parameter;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Order parameters of the French upload FUL: any number of Parameter entries (0), then the
 * FileFormat (1).
 */
public class FULOrderParams extends EbicsRootElement {
	private static final long serialVersionUID = 1L;

	public static final String NAME = "FULOrderParams";

	private final List<Parameter> parameters = new ArrayList<Parameter>(); // 0+
	private FileFormat fileFormat; // 1

	/**
	 * Null until parsing meets a child in the parent's namespace, as in FDLOrderParams.
	 */
	private ProtocolVersion version;

	public FULOrderParams() {
		version = null;
	}

	public FULOrderParams(FileFormat fileFormat) {
		version = ProtocolVersion.H003;
		this.fileFormat = fileFormat;
	}

	public FileFormat getFileFormat() {
		return fileFormat;
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String name) throws SAXException {
		if (parser.isParentUri(uri)) {
			if (version == null) {
				// The first child in the parent's namespace fixes the protocol version.
				// addNamespaceDecls later uses it to declare the default namespace, and the
				// no-argument constructor leaves it null until then.
				version = ProtocolVersion.fromNameSpace(uri);
			}
			// allowOrIsChild(0) lets Parameter repeat at position 0, and each one is appended to
			// the list in document order.
			if ("Parameter".equals(localName) && parser.allowOrIsChild(0)) {
				Parameter toReturn = new Parameter();
				parameters.add(toReturn);
				return toReturn;
			} else if ("FileFormat".equals(localName) && parser.allowChild(-1, 1)) {
				// FileFormat passes -1 as the last mandatory position because the Parameter
				// entries before it are optional, so it may also be the first child.
				return fileFormat = new FileFormat();
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		parser.checkLastMandatory(1);
	}

	@Override
	protected void printValue(EbicsPrintStream ps) {
		ps.printOut("Parameter", parameters);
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
