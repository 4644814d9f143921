/*
 * Base for public-key info elements holding an optional ds:X509Data child followed by a
 * PubKeyValue child. createChild builds and stores each child as the parser meets it. endElement
 * hands the mandatory-child check to the parser, and printValue writes both children back in the
 * same order.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.AnyElement;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.signature.X509Data;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public abstract class PubKeyInfo extends EbicsElement {

  private static final long serialVersionUID = 1L;

  /**
   * Namespaces whose elements createChild never skips: the signature namespace plus the three
   * protocol namespaces taken from ProtocolVersion.
   */
  private static final List<String> NAMESPACES_DONT_IGNORE = new ArrayList<>(5);

  private PubKeyValue pubKeyValue;

  private X509Data x509Data;

  static {
    NAMESPACES_DONT_IGNORE.add("http://www.ebics.org/S001");
    NAMESPACES_DONT_IGNORE.add(ProtocolVersion.H002.getNamespace());
    NAMESPACES_DONT_IGNORE.add(ProtocolVersion.H003.getNamespace());
    NAMESPACES_DONT_IGNORE.add(ProtocolVersion.H004.getNamespace());
  }

  protected PubKeyInfo() {
  }

  protected PubKeyInfo(PubKeyValue pubKeyValue) {
    this.pubKeyValue = pubKeyValue;
  }

  public PubKeyValue getPubKeyValue() {
    return pubKeyValue;
  }

  public X509Data getX509Data() {
    return x509Data;
  }

  public void setX509Data(X509Data data) {
    this.x509Data = data;
  }

  @Override
  protected void printValue(EbicsPrintStream ps) {
    ps.printOut("ds:X509Data", x509Data);
    // pubKeyValue is dereferenced directly, so it must be set before printing.
    pubKeyValue.printOut("PubKeyValue", ps);
  }

  @Override
  protected EbicsElement createChild(ElementParser parser, String uri, String localName, String name) throws SAXException {
    // Position checks are delegated to parser.allowChild. The created child is also stored in its
    // field so the getters and printValue can see it.
    if (uri.equals("http://www.w3.org/2000/09/xmldsig#") && "X509Data".equals(localName) && parser.allowChild(0)) {
      return x509Data = new X509Data();
    }
    if (parser.isParentUri(uri) && "PubKeyValue".equals(localName) && parser.allowChild(-1, 1)) {
      return pubKeyValue = new PubKeyValue();
    }
    // foreign elements after PubKeyValue are skipped
    if (!NAMESPACES_DONT_IGNORE.contains(uri) && parser.getCurrentChild() == 1) {
      return AnyElement.INSTANCE;
    }
    // Elements from the listed namespaces that match neither child, or foreign elements at other
    // positions, fall through to null.
    return null;  
  }

  @Override
  protected void endElement(ElementParser parser) throws SAXException {
    // Passes index 1, the position createChild uses for PubKeyValue, to the parser's
    // mandatory-child check.
    parser.checkLastMandatory(1);
  }
  
}
