/*
 * Models the EBICS protocol version element, an H followed by three digits. Three shared
 * instances, H002, H003 and H004, get their values in the static block. That block then builds the
 * namespace map and the schema-location table, both indexed by getVersion minus two. getInstance
 * and fromNameSpace map strings and namespace URIs back to instances, and endElement checks parsed
 * text against the pattern.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public class ProtocolVersion extends SimpleStringElement implements Comparable<ProtocolVersion> {

  private static final long serialVersionUID = 1L;

  private static final Pattern PATTERN = Pattern.compile("H\\d{3}");

  public final static ProtocolVersion H002 = new ProtocolVersion();

  public final static ProtocolVersion H003 = new ProtocolVersion();

  public final static ProtocolVersion H004 = new ProtocolVersion();

  private static final Map<String, ProtocolVersion> NAMESPACE2PV = new HashMap<>(3);

  /**
   * Ordered by version so index getVersion() - 2 picks the entry. This array is initialised before
   * the static block, which calls getNamespace and would hit a null array if the two were swapped.
   */
  private static final String[] NAMESPACES = {
    "http://www.ebics.org/H002",
    "http://www.ebics.org/H003",
    "urn:org:ebics:H004"
  };

  private static final String[] ORDERS_SCHEMA_LOCATIONS;

  static {
    H002.value = "H002";
    H003.value = "H003";
    H004.value = "H004";

    NAMESPACE2PV.put(H002.getNamespace(), H002);
    NAMESPACE2PV.put(H003.getNamespace(), H003);
    NAMESPACE2PV.put(H004.getNamespace(), H004);

    ORDERS_SCHEMA_LOCATIONS =
      new String[] {
        H002.getNamespace() + " http://www.ebics.org/H002/ebics_orders.xsd",
        H003.getNamespace() + " http://www.ebics.org/H003/ebics_orders.xsd",
        H004.getNamespace() + " http://www.ebics.org/H004/ebics_orders_H004.xsd"
      };
  }

  /**
   * Known values return the shared instances. A null version throws NullPointerException at the
   * first equals.
   */
  public static ProtocolVersion getInstance(String version) {
    if (version.equals(H002.value)) {
      return H002;
    }
    if (version.equals(H003.value)) {
      return H003;
    }
    if (version.equals(H004.value)) {
      return H004;
    }
    try {
      return new ProtocolVersion(version);
    } catch (SAXException sax) {
      throw new IllegalArgumentException(version);
    }
  }

  public ProtocolVersion() {
  }

  private ProtocolVersion(String value) throws SAXException {
    super(value);
  }

  @Override
  protected void endElement(ElementParser parser) throws SAXException {
    value = ((SimpleStringElement.StringParser)parser).getCondensed();
    checkPattern(PATTERN);
  }

  public String getNamespace() {
    return NAMESPACES[getVersion() - 2];
  }

  public String getOrdersSchemaLocation() {
    return ORDERS_SCHEMA_LOCATIONS[getVersion() - 2];
  }

  public short getVersion() {
    return Short.parseShort(value.substring(1));
  }

  /**
   * Returns null for any namespace not among the three registered ones.
   */
  public static ProtocolVersion fromNameSpace(String nameSpace) {
    return NAMESPACE2PV.get(nameSpace);
  }

  /**
   * Plain string order, which matches numeric order while both values are H plus exactly three
   * digits, e.g. H003 before H004.
   */
  public int compareTo(ProtocolVersion o) {
    return value.compareTo(o.value);
  }

}
