/*
 * Models a file format string with an optional country code attribute. It also converts between
 * that and a full order type string, where a country code, if present, sits between the order type
 * and the format.
 */
package de.garvovio.ebics.schema.h003;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import org.xml.sax.SAXException;

public class FileFormat extends SimpleStringElement {
	private static final long serialVersionUID = 1L;

	private CountryCode countryCode;

	public FileFormat() {
	}

	public FileFormat(String s) {
		super(s);
	}

	public CountryCode getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(CountryCode countryCode) {
		this.countryCode = countryCode;
	}

	@Override
	public void addAttributes(EbicsPrintStream ps) {
		if (countryCode != null)
			ps.addAttribute("CountryCode", countryCode.getValue());
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		// CountryCode is optional: when it is absent the field stays null and no attribute is
		// written, and when it is present it must match the pattern or parsing fails.
		String s = attributes.getValue("CountryCode");
		if (s != null) {
			if (!CountryCode.Parser.PATTERN.matcher(s).matches()) {
				throw new SAXException("Illegal country code: " + s);
			}
			countryCode = new CountryCode(s);
		}
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		value = ((SimpleStringElement.Parser) parser).getCondensed();
	}

	public String getFullOrderType(String orderType) {
		StringBuilder sb = new StringBuilder(orderType);
		if (countryCode != null) {
			sb.append('.');
			sb.append(countryCode.getValue());
		}
		// For example, order type FDL with country DE and value pain.001 gives FDL.DE.pain.001,
		// and without a country it gives FDL.pain.001.
		sb.append('.');
		sb.append(getValue());
		return sb.toString();
	}

	public static FileFormat fromFullOrderType(String orderType) {
		// A string shorter than 5 characters has nothing after the four-character prefix and gives
		// null. The prefix itself is not examined.
		if (orderType.length() < 5) {
			return null;
		}

		int i = orderType.indexOf('.', 4);
		// A dot at index 6 after two upper-case letters marks a country code. FDL.DE.pain.001
		// yields country DE and value pain.001. In FDL.pain.001 the first dot from index 4 is at
		// 8, so it yields value pain.001 with no country.
		if (i == 6 && Character.isUpperCase(orderType.charAt(4)) && Character.isUpperCase(orderType.charAt(5))) {
			FileFormat toReturn = new FileFormat(orderType.substring(7));
			toReturn.setCountryCode(new CountryCode(orderType.substring(4, 6)));
			return toReturn;
		} else {
			return new FileFormat(orderType.substring(4));
		}
	}
}
