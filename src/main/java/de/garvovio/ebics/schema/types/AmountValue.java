package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.DecimalElement;
import de.garvovio.ebics.schema.ElementParser;

import java.math.BigDecimal;

import org.xml.sax.SAXException;

/**
 * Non-negative amount; its sign travels elsewhere, e.g. in an isCredit attribute.
 */
public class AmountValue extends DecimalElement {

	private static final long serialVersionUID = 1L;

	public AmountValue() {
	}

	public AmountValue(BigDecimal value) {
		super(value);
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		checkMinInclusive(BigDecimal.ZERO);
	}
}
