package de.garvovio.ebics.schema.types;

import org.xml.sax.SAXException;

/**
 * Role of an account holder. The constant names are the literal Role attribute values.
 */
public enum AccountHolderRole {
	Originator, Recipient, Presenter, Other;

	public static AccountHolderRole get(String role) throws SAXException {
		try {
			return valueOf(role);
		} catch (IllegalArgumentException iae) {
			throw new SAXException("Illegal role '" + role + "'");
		}
	}
}
