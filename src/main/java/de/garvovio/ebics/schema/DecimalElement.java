/*
 * Represents a schema element whose text is a decimal number, held as a BigDecimal; its parser
 * converts the collected text at end of element, and the print methods write the value's toString
 * form as element content.
 */
package de.garvovio.ebics.schema;

import java.math.BigDecimal;

import org.xml.sax.SAXException;

public class DecimalElement extends EbicsElement {
	private static final long serialVersionUID = 1L;
	protected BigDecimal value;
	
	public DecimalElement() {
	}
	
	public DecimalElement(BigDecimal value) {
		this.value = value;
	}
	
	public BigDecimal getValue() {
		return value;
	}

	public static void printOut(BigDecimal value, String elementName, EbicsPrintStream ps) {
		ps.openElement(elementName);
		ps.closeTag();
		ps.print(value.toString());
		ps.closeElement();
	}
	
	@Override
	protected void printValue(EbicsPrintStream ps) {
		ps.print(value.toString());
	}
	
	protected void checkMinInclusive(BigDecimal min) throws SAXException {
		// A compareTo result above zero means the value is below min, e.g. min 0 with value -1
		// fails while value 0 passes; checkMaxInclusive mirrors this for the upper bound.
		if (min.compareTo(value) > 0)
			throw new SAXException(value + " is less than minimum value " + min);
	}
	
	protected void checkMaxInclusive(BigDecimal max) throws SAXException {
		if (max.compareTo(value) < 0)
			throw new SAXException(value + " is greater than maximum value " + max);
	}

	@Override
	public ElementParser createParser() {
		return new Parser(this);
	}
	
	private static class Parser extends SimpleStringElement.Parser {
		private final DecimalElement toReturn;
		
		private Parser(DecimalElement toReturn) {
			this.toReturn = toReturn;
		}
		
		@Override
		protected void setAttributes(EbicsAttributes attributes) throws SAXException {
			toReturn.setAttributes(attributes);
		}
		
		@Override
		protected EbicsElement endElement() throws SAXException {
			try {
				// Text that BigDecimal cannot parse surfaces as a SAXException wrapping the
				// NumberFormatException, before the element's endElement hook runs.
				toReturn.value = new BigDecimal(getCondensed());
			} catch (NumberFormatException nfe) {
				throw new SAXException(nfe);
			}
			toReturn.endElement(this);
			return toReturn;
		}
	}
}
