/*
 * Wraps the static header of an unsecured request, together with an empty mutable part.
 * authenticate="true" is printed and checked, so the header enters the authentication digest of
 * EbicsSignatureContentHandler. Static sits at position 0 and mutable at 1, and both are required
 * when parsing. The static header object comes from createStatic, which subclasses can override to
 * parse into a different type.
 */
package de.garvovio.ebics.schema.keymgmtrequest;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.EmptyElement;

import org.xml.sax.SAXException;

/**
 * Header of an unsecured request (INI, HIA), marked authenticate="true": the static part (0) and
 * an empty mutable part (1).
 */
public class UnsecuredRequestHeader extends EbicsElement
{
  private static final long serialVersionUID = 1L;

  private UnsecuredRequestStaticHeader staticHeader;

  public UnsecuredRequestHeader()
  {
  }

  public UnsecuredRequestHeader(UnsecuredRequestStaticHeader staticHeader)
  {
    this.staticHeader = staticHeader;
  }

  public UnsecuredRequestStaticHeader getStatic()
  {
    return staticHeader;
  }

  @Override
  protected void addAttributes(EbicsPrintStream ps)
  {
    ps.addAttribute("authenticate", "true");
  }

  @Override
  protected void setAttributes(EbicsAttributes attributes) throws SAXException
  {
    // checkFixed makes a received header carry the same authenticate value that addAttributes
    // writes.
    attributes.checkFixed("authenticate", "true");
  }

  @Override
  public void printValue(EbicsPrintStream ps)
  {
    staticHeader.printOut("static", ps);
    EmptyElement.INSTANCE.printOut("mutable", ps);
  }

  @Override
  protected EbicsElement createChild(ElementParser parser, String namespace, String name,
      String qname) throws SAXException
  {
    if (parser.isParentUri(namespace)) {
      if (name.equals("static") && parser.allowChild(0)) {
        return staticHeader = createStatic();
      }
      if (name.equals("mutable") && parser.allowChild(1)) {
        // The shared empty instance keeps nothing of the parsed mutable element.
        return EmptyElement.INSTANCE;
      }
    }
    return null;
  }

  /** The static header to parse into; the unsigned request's header gives its own */
  protected UnsecuredRequestStaticHeader createStatic()
  {
    return new UnsecuredRequestStaticHeader();
  }

  @Override
  protected void endElement(ElementParser parser) throws SAXException
  {
    // 1 is the mutable position, so ending after static alone fails.
    parser.checkLastMandatory(1);
  }
}
