package de.garvovio.ebics.schema.types;

import org.xml.sax.SAXException;

/**
 * Role of a bank code. The constant names are the literal Role attribute values.
 */
public enum BankCodeRole {
	Originator, Recipient, Correspondent, Other;

	public static BankCodeRole get(String role) throws SAXException {
		try {
			return valueOf(role);
		} catch (IllegalArgumentException iae) {
			throw new SAXException("Illegal role '" + role + "'");
		}
	}
}
