/*
 * Describes one user permission: the order types it covers, an optional file format, account and
 * maximum amount, and an optional authorisation level carried as an attribute. createChild builds
 * each child from its element name and the parser's position checks. setAttributes reads the level
 * and then hands on to the superclass. printValue and addAttributes write the same data back.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.ListElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.Token;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.types.OrderTListType;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import org.xml.sax.SAXException;

public class UserPermission extends EbicsElement {

	private static final long						serialVersionUID	= 1L;

	/**
	 * Parsed values are always an OrderTListType, while the wildcard lets the constructor take any
	 * list of string elements.
	 */
	private ListElement<? extends SimpleStringElement>	orderTypes;
	private FileFormat								fileFormat;
	private Token									account;
	private Amount									maxAmount;
	private String									authorisationLevel;

	public UserPermission() {
		super();
	}

	public UserPermission(ListElement<? extends SimpleStringElement> orderTypes, Token account, Amount maxAmount, String authorisationLevel) {
		super();
		this.orderTypes = orderTypes;
		this.account = account;
		this.maxAmount = maxAmount;
		this.authorisationLevel = authorisationLevel;
	}

	public Token getAccount() {
		return this.account;
	}

	public String getAuthorisationLevel() {
		return this.authorisationLevel;
	}

	public Amount getMaxAmount() {
		return this.maxAmount;
	}

	public ListElement<? extends SimpleStringElement> getOrderTypes() {
		return this.orderTypes;
	}

	public FileFormat getFileFormat() {
		return this.fileFormat;
	}

	public void setFileFormat(FileFormat fileFormat) {
		this.fileFormat = fileFormat;
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		if (this.authorisationLevel != null) {
			ps.addAttribute("AuthorisationLevel", this.authorisationLevel);
		}
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		// orderTypes is dereferenced without a null check, so it must be set before printing.
		// fileFormat goes through the stream's printOut, and account and maxAmount are skipped
		// when null.
		this.orderTypes.printOut("OrderTypes", ps);
		ps.printOut("FileFormat", this.fileFormat);
		if (this.account != null) {
			this.account.printOut("AccountID", ps);
		}
		if (this.maxAmount != null) {
			this.maxAmount.printOut("MaxAmount", ps);
		}
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
			if (localName.equals("OrderTypes") && parser.allowChild(0)) {
				return this.orderTypes = new OrderTListType();
			}
			// FileFormat is recognised only when the namespace maps to a protocol version of 4 or
			// higher. In older namespaces the element is not created and the method falls through
			// to null.
			if (localName.equals("FileFormat") && ProtocolVersion.fromNameSpace(uri).getVersion() >= 4 && parser.allowChild(1)) {
				return this.fileFormat = new FileFormat();
			}
			// The element is named AccountID but held as a Token, and printValue writes it back
			// under the same name.
			if (localName.equals("AccountID") && parser.allowChild(0, 2)) {
				return this.account = new Token();
			}
			if (localName.equals("MaxAmount") && parser.allowChild(0, 3)) {
				return this.maxAmount = new Amount();
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		parser.checkLastMandatory(0);
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		this.authorisationLevel = attributes.getValue("AuthorisationLevel");
		// The level is read first, then the superclass still gets the attributes for its own
		// handling.
		super.setAttributes(attributes);
	}

}
