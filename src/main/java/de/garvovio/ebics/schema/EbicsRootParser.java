/*
 * Accepts exactly one root element, matched by local name and, when a namespace is set, by URI,
 * and delegates its content to that element's own parser.
 */
package de.garvovio.ebics.schema;

import org.xml.sax.SAXException;

public class EbicsRootParser extends ElementParser {
  private final EbicsRootElement element;
  private final String namespace;

  public EbicsRootParser(String namespace, EbicsRootElement element) {
    this.namespace = namespace;
    this.element = element;
  }

  @Override
  protected ElementParser createChild(String uri, String localName, String qName) throws SAXException {
    // allowChild(0) succeeds only while currentChild is -1, so a second root is rejected.
    if ((namespace == null || namespace.equals(uri)) && localName.equals(element.name()) && 
        allowChild(0))
      return element.createParser();
    return null;
  }

  @Override
  protected EbicsElement endElement() throws SAXException {
    // Throws if no root element was ever accepted.
    checkLastMandatory(0);
    return element;
  }

}
