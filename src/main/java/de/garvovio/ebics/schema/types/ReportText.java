package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.util.Locale;

import org.xml.sax.SAXException;

/**
 * Report text of a response; its class name also names the bundle the return code texts come from.
 */
public class ReportText extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	public ReportText() {
		super();
	}

	public ReportText(String value) {
		super(value);
	}

	public static ReportText getReportFor(Locale locale, ReturnCode returnCode) {
		return new ReportText(returnCode.getText(locale));
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		value = ((StringParser) parser).getCondensed();
		checkMaxLength(256);
	}
}
