/*
 * Models the unsecured key management request, which carries a header and a body but no signature.
 * Writing uses the public constructor and printValue, which emits header then body; the schema
 * location comes from EbicsNoPubKeyDigestsRequest's table. Reading starts from createParser's
 * version-only instance. createChild builds fresh header and body elements, endChild stores each
 * one once it is complete, and setAttributes checks Version and Revision while passing over
 * xsi:schemaLocation.
 */
package de.garvovio.ebics.schema.keymgmtrequest;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.request.Product;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import org.xml.sax.SAXException;

public class EbicsUnsecuredRequest extends EbicsRootElement implements EbicsKeyManagementRequest
{
  private static final long serialVersionUID = 1L;
  
  private ProtocolVersion version;
  
  /**
   * Filled only while parsing; stays 0 on instances built for writing.
   */
  private int revision;
  
  private UnsecuredRequestHeader header;
  
  private UnsecuredRequestBody body;
  
  /**
   * Used only by createParser; header and body stay null until endChild stores them.
   */
  private EbicsUnsecuredRequest(ProtocolVersion version) {
    this.version = version;
  }
  
  public EbicsUnsecuredRequest(
    ProtocolVersion version, UnsecuredRequestHeader header, UnsecuredRequestBody body
  )
  {
    this.version = version;
    this.header = header;
    this.body = body;
  }


  public int getRevision() {
    return revision;
  }

  public ProtocolVersion getVersion()
  {
    return version;
  }

  public UnsecuredRequestHeader getHeader()
  {
    return header;
  }
  
  public UnsecuredRequestBody getBody()
  {
    return body;
  }
  
  /**
   * Reads through the header's static part, so it needs a header.
   */
  public Product getProduct()
  {
    return header.getStatic().getProduct();
  }

  @Override
public String name()
  {
    return "ebicsUnsecuredRequest";
  }

  @Override
  protected void addAttributes(EbicsPrintStream ps) {
    // Shares the digests request's schema table, so it takes the same versions, H002 to H004.
    ps.addAttribute("xsi:schemaLocation",
        EbicsNoPubKeyDigestsRequest.getSchemaLocation(version));
    ps.addAttribute("Version", version.getValue());
    ps.addAttribute("Revision", "1");
  }

  @Override
  public void printValue(EbicsPrintStream ps) {
    // Both parts are required; a null header or body causes a NullPointerException.
    header.printOut("header", ps);
    body.printOut("body", ps);
  }

  @Override
  public void addNamespaceDecls(EbicsPrintStream ps) {
    ps.addNamespaceDecl("", version.getNamespace());
    ps.addNamespaceDecl("ds", "http://www.w3.org/2000/09/xmldsig#");
    ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
  }

  @Override
protected EbicsElement createChild(
    ElementParser parser,
    String namespace,
    String name,
    String qname
  ) throws SAXException
  {
    // New children are returned without being stored. endChild assigns them once they are
    // finished, so header and body stay null while their content is being parsed.
    if (parser.isParentUri(namespace)) {
      if (name.equals("header") && parser.allowChild(0)) {
        return new UnsecuredRequestHeader();
      }
      if (name.equals("body") && parser.allowChild(1)) {
        return new UnsecuredRequestBody();
      }
    }
    return null;
  }

  @Override
protected void endElement(ElementParser parser) throws SAXException {
    // Passes 1, the index of body, as the last mandatory child.
    parser.checkLastMandatory(1);
  }

  @Override
protected void endChild(ElementParser parser, EbicsElement child) {
    // The current child index follows the allowChild positions: 0 is header, 1 is body.
    switch (parser.getCurrentChild()) {
    case 0:
      header = (UnsecuredRequestHeader)child;
      break;
    case 1:
      body = (UnsecuredRequestBody)child;
      break;
    }
  }

  @Override
public void setAttributes(EbicsAttributes attributes) throws SAXException {
    // Version must equal the parser's version, and Revision (1 when absent) must lie in 1 to 99,
    // so 0 is rejected. xsi:schemaLocation is marked as ignored rather than checked.
    attributes.checkFixed("Version", version.getValue());
    revision = attributes.getInt("Revision", 1);
    if (revision < 1 || revision > 99)
      throw new SAXException("Ebics revision=" + revision + " out of range");
    attributes.ignore("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
  }

  public static ElementParser createParser(ProtocolVersion version)
  {
    return new EbicsUnsecuredRequest(version).createParser();
  }
}
