/*
 * Models an element whose content is a single string, with checks on its length and pattern.
 * Parser gathers all text chunks into a buffer; Parser itself creates a new element from it, while
 * StringParser hands the buffer to an existing element, whose endElement copies it into value.
 * Equality and hash code depend on value alone.
 */
package de.garvovio.ebics.schema;

import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public class SimpleStringElement extends EbicsElement {
  private static final long serialVersionUID = 1L;
  protected String value;

  public SimpleStringElement() {
  }

  public SimpleStringElement(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * Null-safe accessor: a missing element yields null.
   */
  public static String getValue(SimpleStringElement e) {
    return e == null ? null : e.value;
  }

  public void printValue(EbicsPrintStream ps) {
    ps.print(value);
  }

  public String toString() {
    return value;
  }

  public ElementParser createParser() {
    return new StringParser(this);
  }

  public int hashCode() {
    return value.hashCode();
  }

  protected void checkMinLength(int minLength) throws SAXException {
    if (value.length() < minLength)
      throw new SAXException("Length must be at least " + minLength);
  }

  protected void checkMaxLength(int maxLength) throws SAXException {
    if (value.length() > maxLength)
      throw new SAXException("Length must be at most " + maxLength);
  }

  /**
   * The whole value must match, not just a part of it.
   */
  protected void checkPattern(Pattern pattern) throws SAXException {
    if (pattern.matcher(value).matches())
      return;
    throw new SAXException(getClass().getName() + ": Unmatched value '" + value +
                           "' for " + pattern.pattern());
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof SimpleStringElement))
      return false;
    return ((SimpleStringElement) obj).value.equals(value);
  }

  protected void endElement(ElementParser parser) throws SAXException {
    value = ((StringParser) parser).sb.toString();
  }

  public static class Parser extends ElementParser {
    /**
     * Collects every characters call, since SAX may split one text node into several chunks.
     */
    protected StringBuilder sb = new StringBuilder();

    protected Parser() {
      super(0);
    }

    protected void characters(char[] content, int offset, int length) {
      sb.append(content, offset, length);
    }

    protected EbicsElement endElement() throws SAXException {
      return new SimpleStringElement(sb.toString());
    }

    /**
     * Turns tab, newline and carriage return into spaces in place, so later reads of sb see the
     * changed text.
     */
    private void replace() {
      for (int i = 0; i < sb.length(); i++) {
        char c = sb.charAt(i);
        if (c == '\t' || c == '\n' || c == '\r') {
          sb.setCharAt(i, ' ');
        }
      }
    }

    public String getReplaced() {
      replace();
      return sb.toString();
    }

    /**
     * Condenses in place: leading spaces are skipped, each run of spaces becomes one, and a
     * trailing space is cut. Example: "  a  b " copies "a ", skips the second space, copies "b ",
     * and since the last copied character is a space, the length drops from 4 to 3, giving "a b".
     */
    public String getCondensed() {
      replace();
      int wpos = 0;
      int rpos = 0;
      // Any non-space start value makes empty or all-space input end with length 0 rather than -1.
      char c = '#';

      while (rpos < sb.length()) {
        while (rpos < sb.length()) {
          if (sb.charAt(rpos) != ' ')
            break;
          rpos++;
        }
        while (rpos < sb.length()) {
          c = sb.charAt(rpos);
          sb.setCharAt(wpos++, c);
          rpos++;
          if (c == ' ')
            break;
        }
      }
      // Only c == ' ' shows that the copy ended with a space, which is then dropped.
      sb.setLength((c == ' ') ? wpos - 1 : wpos);
      return sb.toString();
    }

    /**
     * Measures the buffer as it is now, including any replacing or condensing done before.
     */
    public void checkLength(int minLength, int maxLength) throws SAXException {
      if (sb.length() < minLength)
        throw new SAXException("Length must be at least " + minLength);
      if (sb.length() > maxLength)
        throw new SAXException("Length must be at most " + maxLength);
    }

    protected void checkPattern(Pattern pattern) throws SAXException {
      if (pattern.matcher(sb.toString()).matches())
        return;
      throw new SAXException(getClass().getName() + ": Unmatched value '" + sb +
                             "' for " + pattern.pattern());
    }
  }

  public static class StringParser extends Parser {
    private final EbicsElement toReturn;

    /**
     * Fills the given element instead of creating a new one; both the attributes and the final
     * text go to it.
     */
    public StringParser(EbicsElement toReturn) {
      this.toReturn = toReturn;
    }

    protected void setAttributes(EbicsAttributes attributes) throws SAXException {
      toReturn.setAttributes(attributes);
    }

    protected EbicsElement endElement() throws SAXException {
      // The element reads sb itself through its own endElement.
      toReturn.endElement(this);
      return toReturn;
    }
  }
}
