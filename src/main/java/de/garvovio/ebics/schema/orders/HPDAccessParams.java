/*
 * Models an access-parameter element made of one or more URL entries, an Institute text and an
 * optional HostID. Parsing appends each URL to the list and only then accepts Institute. Printing
 * writes the URLs in list order, then Institute, then HostID if it is set. Each URL is an HPDUrl
 * that holds the address as its text and an optional valid_from timestamp attribute.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.TimeStamp;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;

public class HPDAccessParams extends EbicsElement {

	private static final long serialVersionUID = 1L;
	/**
	 * The no-argument constructor starts with an empty list for createChild to append to; the
	 * other constructor stores the caller's list without copying it.
	 */
	private final List<HPDUrl> urls;
	private SimpleStringElement institute;
	private HostID hostID;

	public HPDAccessParams() {
		urls = new ArrayList<HPDUrl>();
	}

	/**
	 * Leaves hostID null, so no HostID is printed unless setHostID is called.
	 */
	public HPDAccessParams(List<HPDUrl> urls, SimpleStringElement institute) {
		this.urls = urls;
		this.institute = institute;
	}

	public HostID getHostID() {
		return hostID;
	}

	public void setHostID(HostID hostID) {
		this.hostID = hostID;
	}

	public SimpleStringElement getInstitute() {
		return institute;
	}

	public List<HPDUrl> getUrls() {
		return urls;
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		for (HPDUrl url : this.urls) {
			url.printOut("URL", ps);
		}
		// institute is not null-checked, unlike hostID below, so it must be set before printing.
		this.institute.printOut("Institute", ps);
		if (this.hostID != null) {
			this.hostID.printOut("HostID", ps);
		}
	}

	/**
	 * One URL entry: the text content is the address, and validFrom is read from or written to the
	 * valid_from attribute through TimeStamp.
	 */
	public static class HPDUrl extends SimpleStringElement {

		private static final long serialVersionUID = 1L;
		private Date validFrom;

		public HPDUrl() {
		}

		public HPDUrl(String url, Date validFrom) {
			super(url);
			this.validFrom = validFrom;
		}

		public URL getURL() throws MalformedURLException {
			// Builds a new URL from the stored text on every call and throws MalformedURLException
			// if the text is not a valid URL.
			return new URL(this.value);
		}

		public Date getValidFrom() {
			return validFrom;
		}

		@Override
		public void addAttributes(EbicsPrintStream ps) {
			// The attribute is omitted when no date is set.
			if (validFrom != null) {
				ps.addAttribute("valid_from", TimeStamp.toString(validFrom));
			}
		}

		@Override
		protected void endElement(ElementParser parser) throws SAXException {
			// The parser must be a StringParser; the element's value is replaced by the parser's
			// condensed text.
			this.value = ((StringParser) parser).getCondensed();
		}

		@Override
		protected void setAttributes(EbicsAttributes attributes)
				throws SAXException {
			String s = attributes.getValue("valid_from");
			// A missing or empty valid_from leaves validFrom null; text that TimeStamp cannot
			// parse becomes a SAXException that names the bad value.
			if (s != null && s.length() > 0) {
				try {
					validFrom = TimeStamp.fromString(s);
				} catch (ParseException pe) {
					throw new SAXException(s + " is no valid date", pe);
				}
			}
		}
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri,
			String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
			if (localName.equals("URL") && parser.allowOrIsChild(0)) {
				HPDUrl o = new HPDUrl();
				this.urls.add(o);
				return o;
			}
			// Institute is accepted only after at least one URL has been added, so a document that
			// opens with Institute gets null here.
			if (localName.equals("Institute") && !this.urls.isEmpty()
					&& parser.allowChild(1)) {
				return this.institute = new SimpleStringElement();
			}
			if (localName.equals("HostID") && parser.allowChild(2)) {
				return this.hostID = new HostID();
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// Passes 1, the index of Institute, rather than 2, which is HostID, the child that
		// printValue treats as optional.
		parser.checkLastMandatory(1);
	}

}
