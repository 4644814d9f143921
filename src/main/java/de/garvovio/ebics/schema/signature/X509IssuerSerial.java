/*
 * Holds a certificate's issuer name and serial number as the XMLDSig issuer-serial element. There
 * is only a no-arg constructor, so the fields are filled by createChild as X509IssuerName and
 * X509SerialNumber arrive in that order. endElement then checks up to index 1.
 */
package de.garvovio.ebics.schema.signature;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import org.xml.sax.SAXException;

/**
 * XMLDSig X509IssuerSerial: X509IssuerName (0) and X509SerialNumber (1), a certificate's issuer
 * and serial number.
 */
public class X509IssuerSerial extends EbicsElement {
  private static final long serialVersionUID = 1L;

  private SimpleStringElement issuerName;

  /**
   * Kept as text; no numeric conversion happens here.
   */
  private SimpleStringElement serialNumber;

  public X509IssuerSerial() {
  }

  @Override
  protected void printValue(EbicsPrintStream ps) {
    // Both fields are dereferenced directly, so printing needs an instance whose two children were
    // parsed.
    issuerName.printOut("X509IssuerName", ps);
    serialNumber.printOut("X509SerialNumber", ps);
  }

  @Override
  protected EbicsElement createChild(ElementParser parser, String uri, String localName,
      String name) throws SAXException {
    // Each name is accepted only at its own index; other names or namespaces return null.
    if (parser.isParentUri(uri)) {
      if (localName.equals("X509IssuerName") && parser.allowChild(0)) {
        return issuerName = new SimpleStringElement();
      }
      if (localName.equals("X509SerialNumber") && parser.allowChild(1)) {
        return serialNumber = new SimpleStringElement();
      }
    }
    return null;
  }

  @Override
  protected void endElement(ElementParser parser) throws SAXException {
    // Index 1, the serial number, is the last mandatory child.
    parser.checkLastMandatory(1);
  }
}
