package de.garvovio.ebics.schema.types;

import org.xml.sax.SAXException;

/**
 * Role of an account number. The constant names are the literal Role attribute values.
 */
public enum AccountNumberRole {
	Originator, Recipient, Charges, Other;

	public static AccountNumberRole get(String role) throws SAXException {
		try {
			return valueOf(role);
		} catch (IllegalArgumentException iae) {
			throw new SAXException("Illegal role '" + role + "'");
		}
	}
}
