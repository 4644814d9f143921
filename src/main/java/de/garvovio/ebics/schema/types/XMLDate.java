/*
 * Holds a calendar day as a YYMMDD value for an EBICS schema element. It prints the day as
 * yyyy-MM-dd and fills itself from the condensed text that the SimpleStringElement.StringParser
 * returned by createParser collects, which endElement reads back.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.bcs.core.YYMMDD;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.SAXException;

public class XMLDate extends EbicsElement {

	private static final long serialVersionUID = 1L;
	/**
	 * Null until the constructor or endElement sets it; toString and printValue read its zone, so
	 * one of those must come first.
	 */
	private YYMMDD date;
	
	public XMLDate() {
	}
	
	public XMLDate(YYMMDD date) {
		this.date = date;
	}


	public YYMMDD getDate() {
		return date;
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		ps.print(this.toString());
	}

	public String toString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Formats in the value's own zone, so a date parsed with an offset prints as the same
		// calendar day.
		sdf.setTimeZone(this.date.getTimeZone());
		return sdf.format(date);
	}

	public ElementParser createParser() {
		return new SimpleStringElement.StringParser(this);
	}


	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// The cast holds because createParser hands out this parser type.
		String value = ((SimpleStringElement.Parser)parser).getCondensed();
		
		String s = value;
		TimeZone tz;
		int l = s.length();
		// an optional timezone suffix follows the date: 'Z' or +hh:mm / -hh:mm
		if(l>10) {
			if(s.charAt(l-1) == 'Z') {
				tz = TimeZone.getTimeZone("UTC");
				s = s.substring(0, l-1);
			}
			else if(s.charAt(l-6) == '+' || s.charAt(l-6) == '-') {
				// For a value of length 16 ending in "+02:00", the last six characters give the ID
				// GMT+02:00, which TimeZone resolves as a fixed custom offset.
				tz = TimeZone.getTimeZone("GMT"+s.substring(l-6));
				s = s.substring(0, l-6);
			}
			else {
				throw new SAXException("Invalid timezone");
			}
		}
		else {
			// A bare value of ten characters or fewer, such as plain yyyy-MM-dd, takes the JVM
			// default zone.
			tz = TimeZone.getDefault();
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(tz);
		
		try {
			// The format is pinned to tz, so the parsed instant is midnight in that zone, and that
			// instant is stored together with the zone.
			Date parsed = sdf.parse(value);
			date = new YYMMDD(parsed.getTime(), tz);
		} catch (ParseException pe) {
			throw new SAXException("Invalid date");
		}
	}
}
