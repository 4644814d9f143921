/*
 * Models the key management request that asks for the public key digests, both for writing and for
 * reading. For writing, the public constructor takes a version and a header, and an authentication
 * signature can be set before printing. printValue then emits the header, the AuthSignature when
 * present and an empty body, with attributes and namespace declarations chosen by the version. For
 * reading, createParser starts from a version-only instance whose header and signature are filled
 * as child elements are created and ended, and setAttributes checks Version and Revision. The
 * nonce, timestamp and product getters read through the header's static part.
 */
package de.garvovio.ebics.schema.keymgmtrequest;

import de.garvovio.ebics.schema.AuthenticableRootElement;
import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.EmptyElement;
import de.garvovio.ebics.schema.request.Product;
import de.garvovio.ebics.schema.signature.Signature;
import de.garvovio.ebics.schema.types.Nonce;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.TimeStamp;

import org.xml.sax.SAXException;

public class EbicsNoPubKeyDigestsRequest extends EbicsRootElement implements EbicsKeyManagementRequest, AuthenticableRootElement {

	private static final long serialVersionUID = 1L;
	
	/**
	 * One schema location per version, each joining the version's namespace and its XSD URL with a
	 * space, as xsi:schemaLocation expects. Entries must stay in version order because
	 * getSchemaLocation indexes this table by version number.
	 */
	private static final String[] SCHEMA_LOCATIONS =
    { ProtocolVersion.H002.getNamespace() +
      " http://www.ebics.org/H002/ebics_keymgmt_request.xsd",
      ProtocolVersion.H003.getNamespace() +
      " http://www.ebics.org/H003/ebics_keymgmt_request.xsd",
      ProtocolVersion.H004.getNamespace() +
      " http://www.ebics.org/H004/ebics_keymgmt_request_H004.xsd"};
  
  private ProtocolVersion version;
  
  /**
   * Set only by setAttributes while parsing; stays 0 on instances built for writing.
   */
  private int revision;
  
  private NoPubKeyDigestsRequestHeader header;
  
  /**
   * Optional; null means no AuthSignature element is written.
   */
  private Signature authSignature;

  /**
   * Used only by createParser; header starts null until the parser creates it.
   */
  private EbicsNoPubKeyDigestsRequest(ProtocolVersion version) {
    this.version = version;
  }
  
  public EbicsNoPubKeyDigestsRequest(ProtocolVersion version, NoPubKeyDigestsRequestHeader header)
  {
    this.version = version;
    this.header = header;
  }

  public int getRevision() {
    return revision;
  }

  public ProtocolVersion getVersion() {
    return version;
  }

  public NoPubKeyDigestsRequestHeader getHeader() {
    return header;
  }

  public Signature getAuthSignature() {
    return authSignature;
  }
  
  public void setAuthSignature(Signature signature) {
    this.authSignature = signature;
  }
  
  /**
   * Nonce, timestamp and product all come from the header's static part, so these getters throw
   * NullPointerException while header is null.
   */
  public Nonce getNonce() {
    return header.getStatic().getNonce();
  }
  
  public TimeStamp getTimestamp()
  {
    return header.getStatic().getTimestamp();
  }
  
  public Product getProduct() {
    return header.getStatic().getProduct();
  }

  @Override
public String name() {
    return "ebicsNoPubKeyDigestsRequest";
  }
  
  @Override
  protected void addAttributes(EbicsPrintStream ps) {
    // Revision is always written as 1, independent of the revision field read by setAttributes.
    ps.addAttribute("xsi:schemaLocation", getSchemaLocation(version));
    ps.addAttribute("Version", version.getValue());
    ps.addAttribute("Revision", "1");
  }

  @Override
  public void printValue(EbicsPrintStream ps) {
    // Order matters: header comes first, then the optional AuthSignature, then body, which is
    // always empty here.
    header.printOut("header", ps);
    if (authSignature != null) {
      authSignature.printOut("AuthSignature", ps);
    }
    EmptyElement.INSTANCE.printOut("body", ps);
  }

  /**
   * Declares the default, xmldsig and XML schema instance namespaces for the request's version.
   */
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
    String qname) throws SAXException
  {
    // Children from another namespace, or at a position the parser does not allow next, yield
    // null. The index given to allowChild is the child's position: header 0, AuthSignature 1, body
    // 2.
    if (parser.isParentUri(namespace)) {
      if (name.equals("header") && parser.allowChild(0)) {
        return header = new NoPubKeyDigestsRequestHeader();
      }
      if (name.equals("AuthSignature") && parser.allowChild(1)) {
        return authSignature = new Signature();
      }
      if (name.equals("body") && parser.allowChild(2)) {
        return EmptyElement.INSTANCE;
      }
    }
    return null;
  }

  @Override
  protected void endElement(ElementParser parser) throws SAXException {
    // Passes 2, the index of body, as the last mandatory child.
    parser.checkLastMandatory(2);
  }

  @Override
  protected void endChild(ElementParser parser, EbicsElement child)
  {
    // Stores each finished child by its position. Body has no case because it is the shared empty
    // instance and carries no data.
    switch (parser.getCurrentChild()) {
    case 0:
      header = (NoPubKeyDigestsRequestHeader)child;
      break;
    case 1:
      this.authSignature = (Signature)child;
      break;
    }
  }

  @Override
public void setAttributes(EbicsAttributes attributes) throws SAXException {
    // Version must equal the version this parser was created for. Revision falls back to 1 when
    // absent and must lie between 1 and 99, so Revision 100 is rejected with a SAXException.
    attributes.checkFixed("Version", version.getValue());
    revision = attributes.getInt("Revision", 1);
    if (revision < 1 || revision > 99)
      throw new SAXException("Ebics revision=" + revision + " out of range");
  }

  public static ElementParser createParser(ProtocolVersion version)
  {
    // The version-only instance becomes the root that the parser fills while reading.
    return new EbicsNoPubKeyDigestsRequest(version).createParser();
  }
  
  // The table starts with H002, hence the offset of 2
 public static String getSchemaLocation(ProtocolVersion version) {
    // Example: H004 has version number 4, which gives index 2, the third entry. A version number
    // outside 2 to 4 throws ArrayIndexOutOfBoundsException.
    return SCHEMA_LOCATIONS[version.getVersion() - 2];
  }
}
