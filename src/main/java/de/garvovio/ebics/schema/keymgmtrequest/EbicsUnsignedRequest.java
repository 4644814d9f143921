/*
 * Models the unsigned key management request: a header plus a body. Writing goes through the
 * public constructor and printValue, which emits header then body; the attributes use the shared
 * schema table in EbicsNoPubKeyDigestsRequest. Reading starts from createParser's version-only
 * instance. createChild assigns the new header and body as soon as their tags open, and endChild
 * assigns them again once they are complete, so both fields end up pointing to the parsed
 * children.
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

public class EbicsUnsignedRequest extends EbicsRootElement implements EbicsKeyManagementRequest
{
  
  private static final long serialVersionUID = 1L;
  
  private ProtocolVersion version;
    
  /**
   * Set only by setAttributes; stays 0 on instances built for writing.
   */
  private int revision;
    
  private UnsignedRequestHeader header;
  
  private UnsignedRequestBody body;
  
  /**
   * For createParser only; header and body are filled in by the parser.
   */
  private EbicsUnsignedRequest(ProtocolVersion version)
  {
    this.version = version;
  }
  
  public EbicsUnsignedRequest(
    ProtocolVersion version, UnsignedRequestHeader header, UnsignedRequestBody body
  )
  {
    this.version = version;
    this.header = header;
    this.body = body;
  }


  public int getRevision()
  {
    return revision;
  }

  public ProtocolVersion getVersion()
  {
    return version;
  }

  public UnsignedRequestHeader getHeader()
  {
    return header;
  }
  
  public UnsignedRequestBody getBody()
  {
    return body;
  }
  
  /**
   * Goes through the header's static part, so it requires a header.
   */
  public Product getProduct()
  {
    return header.getStatic().getProduct();
  }

  @Override
public String name()
  {
    return "ebicsUnsignedRequest";
  }

  @Override
  protected void addAttributes(EbicsPrintStream ps) {
    ps.addAttribute("xsi:schemaLocation",
        EbicsNoPubKeyDigestsRequest.getSchemaLocation(version));
    ps.addAttribute("Version", version.getValue());
    // Always writes Revision 1, whatever was parsed into revision.
    ps.addAttribute("Revision", "1");
  }

  @Override
public void setAttributes(EbicsAttributes attributes) throws SAXException {
    // Rejects a Version that differs from the parser's version and treats a missing Revision as 1.
    // Any Revision outside 1 to 99, such as 0, is rejected. xsi:schemaLocation is skipped instead
    // of checked.
    attributes.checkFixed("Version", version.getValue());
    revision = attributes.getInt("Revision", 1);
    if (revision < 1 || revision > 99)
      throw new SAXException("Ebics revision=" + revision + " out of range");
    attributes.ignore("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
  }

  @Override
  public void printValue(EbicsPrintStream ps) {
    // Header precedes body, matching the child positions 0 and 1 used in createChild.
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
    // Anything outside the parent namespace, or out of order, returns null.
    if (parser.isParentUri(namespace)) {
      if (name.equals("header") && parser.allowChild(0)) {
        return header = new UnsignedRequestHeader();
      }
      if (name.equals("body") && parser.allowChild(1)) {
        return body = new UnsignedRequestBody();
      }
    }
    return null;
  }

  @Override
protected void endElement(ElementParser parser) throws SAXException
  {
    // 1, the index of body, is passed as the last mandatory child.
    parser.checkLastMandatory(1);
  }

  @Override
protected void endChild(ElementParser parser, EbicsElement child)
  {
    switch (parser.getCurrentChild()) {
    case 0:
      header = (UnsignedRequestHeader)child;
      break;
    case 1:
      body = (UnsignedRequestBody)child;
      break;
    }
  }

  public static ElementParser createParser(ProtocolVersion version)
  {
    return new EbicsUnsignedRequest(version).createParser();
  }
}
