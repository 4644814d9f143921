/*
 * Describes who submitted an order: partner, user, optional name and time stamp. The fields are
 * protected so that SignerInfo can extend the element. printValue and createChild here handle the
 * first four positions, and the subclass appends its own. Name goes through ps.printOut, so a null
 * name is handed to the stream rather than dereferenced.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.ebics.schema.types.UserID;

import org.xml.sax.SAXException;

/**
 * Who submitted an order: PartnerID 0, UserID 1, optional Name 2, Timestamp 3.
 */
public class HVUOriginatorInfo extends EbicsElement {
	private static final long serialVersionUID = 1L;

	protected PartnerID partnerID;
	protected UserID userID;
	protected SimpleStringElement name;
	protected TimeStamp timestamp;

	public HVUOriginatorInfo() {
	}

	public HVUOriginatorInfo(PartnerID partnerID, UserID userID, SimpleStringElement name, TimeStamp timestamp) {
		this.partnerID = partnerID;
		this.userID = userID;
		this.name = name;
		this.timestamp = timestamp;
	}

	public PartnerID getPartnerID() {
		return partnerID;
	}

	public UserID getUserID() {
		return userID;
	}

	public SimpleStringElement getName() {
		return name;
	}

	public TimeStamp getTimestamp() {
		return timestamp;
	}

	@Override
	protected void printValue(EbicsPrintStream ps) {
		partnerID.printOut("PartnerID", ps);
		userID.printOut("UserID", ps);
		ps.printOut("Name", name);
		timestamp.printOut("Timestamp", ps);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
			if (localName.equals("PartnerID") && parser.allowChild(0))
				return partnerID = new PartnerID();
			else if (localName.equals("UserID") && parser.allowChild(1))
				return userID = new UserID();
			else if (localName.equals("Name") && parser.allowChild(2))
				return name = new SimpleStringElement();
			else if (localName.equals("Timestamp") && parser.allowChild(1, 3))
				return timestamp = new TimeStamp();
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// Timestamp at 3 is the last required child; SignerInfo overrides this to add its own.
		parser.checkLastMandatory(3);
	}
}
