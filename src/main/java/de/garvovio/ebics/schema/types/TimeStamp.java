/*
 * Holds an instant and a time zone for EBICS date-time elements and converts between them and
 * ISO-style text. printValue and the static helpers write the text, while setFromString and
 * fromString read it. The nested Parser passes the element to endElement, which stores the parsed
 * instant on the same TimeStamp.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.SAXException;

public class TimeStamp extends EbicsElement {

  private static final long serialVersionUID = 1;

  private Date date;

  /**
   * Set to UTC by the constructor; printValue treats null as UTC.
   */
  private TimeZone timeZone;

  public TimeStamp() {
    this(new Date());
  }

  public TimeStamp(Date d) {
    this.date = d;
    this.timeZone = TimeZone.getTimeZone("UTC");
  }

  public Date getDate() {
    return date;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
  }

  /**
   * Always writes the date in UTC with a Z suffix via toString, whatever zone a TimeStamp carries.
   */
  public static void printOut(Date date, String elementName, EbicsPrintStream ps) {
    ps.openElement(elementName);
    ps.closeTag();
    ps.print(toString(date));
    ps.closeElement();
  }

  public void printValue(EbicsPrintStream ps) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    if (timeZone != null)
      sdf.setTimeZone(timeZone);
    else
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    String s = sdf.format(date);
    if (timeZone != null) {
      // offset in minutes, rounded to the nearest minute
      int offset = Math.floorDiv(timeZone.getOffset(date.getTime()) + 30000, 60000);
      if (offset == 0)
        s += 'Z';
      else {
        if (offset < 0) {
          s += '-';
          offset = -offset;
        }
        else {
          s += '+';
        }
        s += String.format("%02d:%02d", (offset / 60), (offset % 60));
      }
    }
    else {
      s += 'Z';
    }
    ps.print(s);
  }

  /**
   * Reads yyyy-MM-ddTHH:mm:ss with an optional fraction and zone suffix. Without a suffix the text
   * is read in the zone this instance already has, which is UTC unless it was changed.
   */
  public void setFromString(String s) throws ParseException {
    int l = s.length();
    int millis = 0;
    if (l > 20 && s.charAt(19) == '.') {
      int j = 20;
      // Digits are weighted 100, 10, 1 and then 0, so ".25" gives 250 ms and any digit past the
      // third adds nothing.
      for (int factor = 100; j < l && s.charAt(j) >= '0' && s.charAt(j) <= '9'; j++, factor /= 10) {
        millis += factor * (s.charAt(j) - '0');
      }
      // Cuts the fraction out so a zone suffix sits at the end of the shortened string.
      s = s.substring(0, 19) + s.substring(j);
      l = s.length();
    }
    if (l > 19) {
      if (s.charAt(l - 1) == 'Z') {
        timeZone = TimeZone.getTimeZone("UTC");
        s = s.substring(0, l - 1);
      }
      else if (s.charAt(l - 6) == '+' || s.charAt(l - 6) == '-') {
        // An offset such as "+02:00" becomes the zone id "GMT+02:00".
        timeZone = TimeZone.getTimeZone("GMT" + s.substring(l - 6));
        s = s.substring(0, l - 6);
      }
      else {
        throw new ParseException("Timezone expected", l - 6);
      }
    }
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    if (timeZone != null)
      sdf.setTimeZone(timeZone);
    this.date = sdf.parse(s);
    // The parse pattern has no fraction field, so the milliseconds are added afterwards.
    if (millis > 0)
      date = new Date(millis + date.getTime());
  }

  /**
   * Parses in a fresh TimeStamp defaulting to UTC and returns only its instant; the zone read from
   * the text is not passed back.
   */
  public static Date fromString(String d) throws ParseException {
    TimeStamp ts = new TimeStamp();
    ts.setFromString(d);
    return ts.getDate();
  }

  public static String toString(Date d) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(d);
  }

  protected void endElement(ElementParser parser) throws SAXException {
    SimpleStringElement.Parser p = (SimpleStringElement.Parser) parser;
    String s = p.getCondensed();
    try {
      // Stores only the instant; this element's timeZone keeps its earlier value.
      this.date = fromString(s);
    } catch (ParseException pe) {
      SAXException se = new SAXException("Illegal date: " + s);
      se.initCause(pe);
      throw se;
    }
  }

  public ElementParser createParser() {
    return new Parser(this);
  }

  /**
   * Forwards end-of-element and attribute handling to the TimeStamp it was created for, and
   * returns that same instance as the parsed element.
   */
  private static class Parser extends SimpleStringElement.Parser {

    private final TimeStamp toReturn;

    private Parser(TimeStamp toReturn) {
      this.toReturn = toReturn;
    }

    protected EbicsElement endElement() throws SAXException {
      toReturn.endElement(this);
      return toReturn;
    }

    protected void setAttributes(EbicsAttributes attributes) throws SAXException {
      toReturn.setAttributes(attributes);
    }

  }

}
