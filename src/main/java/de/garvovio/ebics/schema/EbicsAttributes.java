/*
 * Wraps the attributes of one element for parsing and records which ones were read, so
 * unusedAttributes can report those nothing looked at. Each getValue variant marks the index it
 * reads, and the typed helpers, ignore(name) and the checks all read through getValue. Defaults
 * applied for missing attributes are added to the underlying list as unspecified and already used.
 * setAttributes must be called for each element first, since it resets the read marks and replaces
 * the list.
 */
package de.garvovio.ebics.schema;

import java.util.BitSet;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EbicsAttributes implements Attributes {
	private static final String CLASSNAME = EbicsAttributes.class.getName();
	private static final Logger LOGGER = Logger.getLogger(CLASSNAME);
	public static final String S001_NS = "http://www.ebics.org/S001";
	public static final String SCHEMA_NS = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String SIGNATURE_NS = "http://www.w3.org/2000/09/xmldsig#";

	/**
	 * Per-thread switch read from the system property de.garvovio.ebics.client.BUGGY on first use
	 * in each thread; when true, getValueWithDefault returns defaults without recording them.
	 */
	public static ThreadLocal<Boolean> BUGGY = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() { return Boolean.getBoolean("de.garvovio.ebics.client.BUGGY");};
	};
	
	Attributes2Impl attributes = new Attributes2Impl();
	/**
	 * Bit i is set once attribute i has been read or explicitly ignored.
	 */
	BitSet used = new BitSet();
	String parentUri;
	
	public String getParentUri() {
		return parentUri;
	}
	
	public boolean isParentUri(String uri) {
		return uri.equals(parentUri);
	}
	
	void setAttributes(String parentUri, Attributes attributes) {
		used.clear();
		this.parentUri = parentUri;
		this.attributes.setAttributes(attributes);
	}
	
	String unusedAttributes() {
		// Walks the unread indexes: with attributes a, b, c and only b read, nextClearBit yields
		// 0, then 2, then 3, which ends the loop, giving "a, c". XML Schema instance attributes
		// are never reported, and null means nothing is unread.
		int i = used.nextClearBit(0);
		StringBuffer toReturn = null;
		while (i<attributes.getLength()) {
			if (!SCHEMA_NS.equals(attributes.getURI(i))) {
				if (toReturn == null) {
					toReturn = new StringBuffer(attributes.getQName(i));
				} else {
					toReturn.append(", ");
					toReturn.append(attributes.getQName(i));
				}
			}
			i = used.nextClearBit(i + 1);
		}
		return toReturn == null ? null : toReturn.toString(); 
	}

	public int getIndex(String uri, String localName) {
		return attributes.getIndex(uri, localName);
	}

	public int getIndex(String qName) {
		return attributes.getIndex(qName);
	}

	public int getLength() {
		return attributes.getLength();
	}

	public String getLocalName(int index) {
		return attributes.getLocalName(index);
	}

	public String getQName(int index) {
		return attributes.getQName(index);
	}

	public String getType(int index) {
		return attributes.getType(index);
	}

	public String getType(String uri, String localName) {
		return attributes.getType(uri, localName);
	}

	public String getType(String qName) {
		return attributes.getType(qName);
	}

	public String getURI(int index) {
		return attributes.getURI(index);
	}

	public String getValue(int index) {
		// A missing name arrives as index -1 and yields null without touching the read marks.
		if (index < 0) return null;
		used.set(index);
		return attributes.getValue(index);
	}

	public String getValue(String uri, String localName) {
		return getValue(attributes.getIndex(uri, localName));
	}

	public String getValue(String qName) {
		return getValue(attributes.getIndex(qName));
	}
	
	public void ignore(String qName) {
		getValue(qName);
	}
	
	public void ignore(String uri, String localName) {
		getValue(uri, localName);
	}
	
	public void ignoreAll() {
		// Covers only the attributes present now; defaults added later by getValueWithDefault mark
		// themselves.
		used.set(0, attributes.getLength());
	}
	
	public String getValueWithDefault(String qName, String def) {
		String s = getValue(qName);
		if (s == null) {
			s = def;
			// The default is added with an empty namespace and the whole qName as local name,
			// flagged unspecified and marked used, so it is neither reported as unread nor found
			// missing by a later lookup.
			if (!BUGGY.get()) {
				int i = qName.indexOf(':');
				if (i > 0)
					LOGGER.warning("Cannot handle qualified names yet.");
				String namespaceURI = "";
				String localName = qName;
				attributes.addAttribute(namespaceURI, localName, qName, "CDATA", s);
				i = attributes.getIndex(qName);
				attributes.setSpecified(i, false);
				used.set(i);
			}
		}
		return s;
	}
	
	public String getMandatoryValue(String qName) throws SAXException {
		String s = getValue(qName);
		if (s == null)
			throw new SAXException("Mandatory attribute(qName=" + qName + ") not defined");
		else
			return s;
	}
	
	public <T extends EbicsElement> T setValue(String qName, Class<T> c) throws SAXException {
		String s = getValue(qName);
		if (s == null)
			return null;
		else
			try {
				// Needs an accessible no-argument constructor; the attribute text is fed to the
				// element's parser as if it were element content, and any failure comes back as
				// SAXException.
				T t = c.newInstance();
				ElementParser p = t.createParser();
				char[] v = s.toCharArray();
				p.characters(v, 0, v.length);
				p.endElement();
				return t;
			} catch (Exception e) {
				throw new SAXException(e);
			}
	}

	public void setValueWithDefault(String qName, EbicsElement element, String def) throws SAXException {
		char[] v = getValueWithDefault(qName, def).toCharArray();
		ElementParser parser = element.createParser();
		parser.characters(v, 0, v.length);
		parser.endElement();
	}

	public void setMandatoryValue(String qName, EbicsElement element) throws SAXException {
		char[] v = getMandatoryValue(qName).toCharArray();
		ElementParser parser = element.createParser();
		parser.characters(v, 0, v.length);
		parser.endElement();
	}

	public boolean getBoolean(String qName) throws SAXException {
		String s = getMandatoryValue(qName);
		// Accepts only the XML Schema boolean forms true, false, 1 and 0.
		if (s.equals("true") || s.equals("1"))
			return true;
		else if (s.equals("false") || s.equals("0"))
			return false;
		else
			throw new SAXException("Value of attribute(" + qName + ")=" + s + " is not a boolean");
	}
	
	public boolean getBoolean(String qName, boolean fallBack) throws SAXException {
		String s = getValue(qName);
		if (s == null) {
			// Records the fallback as a default attribute before returning it; getInt with a
			// fallback does the same.
			getValueWithDefault(qName, Boolean.toString(fallBack));
			return fallBack;
		} else if (s.equals("true") || s.equals("1"))
			return true;
		else if (s.equals("false") || s.equals("0"))
			return false;
		else
			throw new SAXException("Value of attribute(" + qName + ")=" + s + " is not a boolean");
	}
	
	public int getInt(String qName) throws SAXException {
		String s = getMandatoryValue(qName);
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			throw new SAXException("Value of attribute(" + qName + ")=" + s + " is not a number");
		}
	}
	
	public int getInt(String qName, int fallBack) throws SAXException {
		String s = getValue(qName);
		if (s == null) {
			getValueWithDefault(qName, Integer.toString(fallBack));
			return fallBack;
		} else
			try {
				return Integer.parseInt(s);
			} catch (NumberFormatException nfe) {
				throw new SAXException("Value of attribute(" + qName + ")=" + s + " is not a number");
			}
	}
	
	public void checkFixed(String qName, String expected) throws SAXException {
		// The attribute must be present and equal to expected, compared exactly as strings.
		if (!getMandatoryValue(qName).equals(expected)) 
			throw new SAXException("attribute(qName=" + qName + ") has not the expected value " + expected);
	}
	
	public void checkProhibited(String qName) throws SAXException {
		if (getValue(qName) != null)
			throw new SAXException("Prohibited attribute(qName=" + qName + ") defined.");
	}
}
