/*
 * Models the signature version element, an A followed by three digits. Shared instances A004, A005
 * and A006 get their values in the static block, and VERSIONS lists them in order for lookup by
 * number. getInstance maps numbers or strings to a shared instance where one exists and otherwise
 * builds a new one. equals and hashCode compare only the value string.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public class SignatureVersion extends SimpleStringElement {
  
  private static final long serialVersionUID = 1L;
  
  private static final Pattern PATTERN = Pattern.compile("A\\d{3}");
  
  public final static SignatureVersion A004 = new SignatureVersion();
  
  public final static SignatureVersion A005 = new SignatureVersion();
  
  public final static SignatureVersion A006 = new SignatureVersion();
  
  /**
   * Position i - 4 holds version i, as getInstance(int) expects.
   */
  private final static SignatureVersion[] VERSIONS =
    { A004, A005, A006 };
  
  static {
    A004.value = "A004";
    A005.value = "A005";
    A006.value = "A006";
  }
    
  public SignatureVersion() {
  }
  
  /**
   * Unlike getInstance(String), this constructor rejects values that do not match the pattern.
   */
  public SignatureVersion(String value) throws SAXException {
    super(value);
    if(!PATTERN.matcher(value).matches())
      throw new SAXException("Illegal value '" + value + " for signature version.");
  }
  
  public ElementParser createParser() {
    // Parsing into the shared A004 instance is refused with IllegalStateException.
    if(this == A004) throw new IllegalStateException();
    return super.createParser();
  }
  
  protected void endElement(ElementParser parser) throws SAXException {
    value = ((Parser)parser).getCondensed();
    parser.checkPattern(value, PATTERN);
  }

  public final boolean equals(Object obj) {
    if(!(obj instanceof SignatureVersion)) return false;
    return this.value.equals(((SignatureVersion)obj).value);
  }

  public final int hashCode() {
    return value.hashCode();
  }

  /**
   * "A005" yields 5.
   */
  public short getVersion() {
    return Short.parseShort(value.substring(1));
  }
  
  /**
   * Accepts 0 to 999. 4 to 6 return shared instances; any other number gets a new instance whose
   * digits are left-padded with zeros, e.g. 7 becomes "007".
   */
  public static SignatureVersion getInstance(int i) {
    if(i < 0 || i > 999) throw new IllegalArgumentException(Integer.toString(i));
    if(i < 4 || i > 6) {
      SignatureVersion toReturn = new SignatureVersion();
      toReturn.value = Integer.toString(i);
      while(toReturn.value.length() < 3)
        toReturn.value = '0' + toReturn.value;
      toReturn.value = 'A' + toReturn.toString();
      return toReturn;
    }
    return VERSIONS[i - 4];
  }
  
  public static SignatureVersion getInstance(String version) {
    if("A004".equals(version)) return A004;
    if("A005".equals(version)) return A005;
    if("A006".equals(version)) return A006;
    // Any other string, including null, is wrapped as is, with no pattern check.
    SignatureVersion v = new SignatureVersion();
    v.value = version;
    return v;
  }

}
