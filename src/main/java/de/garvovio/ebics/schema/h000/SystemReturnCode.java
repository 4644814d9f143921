/*
 * Models the H000 system return code, which holds a ReturnCode at index 0 followed by a ReportText
 * at index 1. It is written through printValue and rebuilt during parsing through createChild and
 * endElement.
 */
package de.garvovio.ebics.schema.h000;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.ReportText;
import de.garvovio.ebics.schema.types.ReturnCode;

import org.xml.sax.SAXException;

/**
 * EBICS system-level return code element.
 */
public class SystemReturnCode extends EbicsElement {
	private static final long serialVersionUID = 1L;

	private ReturnCode returnCode; // 0
	private ReportText reportText; // 1

	public SystemReturnCode() {
	}

	public SystemReturnCode(ReturnCode returnCode, ReportText reportText) {
		this.returnCode = returnCode;
		this.reportText = reportText;
	}

	/**
	 * Retrieves the return code.
	 *
	 * @return the return code
	 */
	public ReturnCode getReturnCode() {
		return returnCode;
	}

	/**
	 * Retrieves the report text.
	 *
	 * @return the report text
	 */
	public ReportText getReportText() {
		return reportText;
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		// Both children must be non-null, and they are written in index order.
		returnCode.printOut("ReturnCode", ps);
		reportText.printOut("ReportText", ps);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String name) throws SAXException {
		// Children are accepted only in the H000 namespace taken from EbicsHEVRequest.NS.
		if (EbicsHEVRequest.NS.equals(uri)) {
			if ("ReturnCode".equals(localName) && parser.allowChild(0)) {
				return returnCode = new ReturnCode();
			} else if ("ReportText".equals(localName) && parser.allowChild(1)) {
				return reportText = new ReportText();
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// Index 1, ReportText, is the last child position passed to the parser.
		parser.checkLastMandatory(1);
	}
}
