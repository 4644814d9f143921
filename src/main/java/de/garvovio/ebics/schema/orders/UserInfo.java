/*
 * Describes one user of a partner: a user ID carrying a numeric status, an optional name and a
 * list of permissions. Parsing creates UserID and Name by position and appends each Permission to
 * the list. Printing writes them back in the same order. StatusUserID adds the Status attribute to
 * the plain UserID, writing it with Integer.toString and reading it with getInt.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.types.UserID;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * A user of the partner (HKD, HTD): UserID with its Status 0, optional Name 1, then one or more
 * Permission entries 2.
 */
public class UserInfo extends EbicsElement {
	private static final long serialVersionUID = 1L;

	private StatusUserID userID;
	private SimpleStringElement name;
	private final List<UserPermission> permissions = new ArrayList<UserPermission>();

	public UserInfo() {
	}

	public UserInfo(StatusUserID userID, SimpleStringElement name) {
		this.userID = userID;
		this.name = name;
	}

	public StatusUserID getUserID() {
		return userID;
	}

	public SimpleStringElement getName() {
		return name;
	}

	/**
	 * The live list, filled while parsing.
	 */
	public List<UserPermission> getPermissions() {
		return permissions;
	}

	@Override
	protected void printValue(EbicsPrintStream ps) {
		userID.printOut("UserID", ps);
		// Name goes through ps.printOut because it may be null; UserID is printed directly and
		// must be set.
		ps.printOut("Name", name);
		ps.printOut("Permission", permissions);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
			if (localName.equals("UserID") && parser.allowChild(0))
				return userID = new StatusUserID();
			else if (localName.equals("Name") && parser.allowChild(1))
				return name = new SimpleStringElement();
			else if (localName.equals("Permission") && parser.allowOrIsChild(0, 2)) {
				UserPermission toReturn = new UserPermission();
				permissions.add(toReturn);
				return toReturn;
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// 2 is the position of Permission, the last required child, matching one or more entries.
		parser.checkLastMandatory(2);
	}

	/**
	 * A user ID with the user's state in the Status attribute.
	 */
	public static class StatusUserID extends UserID {
		private static final long serialVersionUID = 1L;
		private int status;

		public StatusUserID() {
		}

		public StatusUserID(String value, int status) {
			super(value);
			this.status = status;
		}

		public int getStatus() {
			return status;
		}

		@Override
		protected void addAttributes(EbicsPrintStream ps) {
			// Example: status 1 prints Status="1", and parsing reads it back as the int 1.
			ps.addAttribute("Status", Integer.toString(status));
		}

		@Override
		protected void setAttributes(EbicsAttributes attributes) throws SAXException {
			status = attributes.getInt("Status");
		}
	}
}
