/*
 * Builds and parses the XMLDSig signature element used for authentication. The version constructor
 * fills a SignedInfo with a fixed canonicalisation, a signature and digest method chosen by
 * version, and a Reference to all authenticate="true" elements with their digest. The caller then
 * prints and digests the SignedInfo and sets the signature value. Parsing runs through nested
 * SignedInfo, Reference, Transforms and Algorithm elements; each parent's createChild creates
 * them, and each checks its last mandatory index at the end. Algorithm elements carry their method
 * only in the Algorithm attribute.
 */
package de.garvovio.ebics.schema.signature;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.EmptyElement;
import de.garvovio.ebics.schema.types.AuthenticationVersion;

import org.xml.sax.SAXException;

/**
 * XMLDSig Signature of an AuthSignature: ds:SignedInfo (0) and ds:SignatureValue (1). SignedInfo
 * refers to all elements with authenticate="true", canonicalised, and holds their digest; the
 * signature value is the RSA signature over the canonical SignedInfo.
 */
public class Signature extends EbicsElement {
  private static final long serialVersionUID = 1L;

  /**
   * Canonicalisation URI, used both as CanonicalizationMethod and as the single Transform of the
   * Reference.
   */
  public static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

  /**
   * XPointer selecting every element whose authenticate attribute is 'true'.
   */
  public static final String REFERENCE_URI = "#xpointer(//*[@authenticate='true'])";

  /**
   * Signature method for authentication version 1.
   */
  public static final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

  public static final String SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";

  /**
   * Signature method for every version other than 1.
   */
  public static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

  public static final String SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";

  /**
   * Created by the version constructor or by parsing; the getters and printValue dereference it
   * without a null check.
   */
  private SignedInfo signedInfo;

  private Base64Element signatureValue;

  public Signature() {
  }

  /**
   * X001 signs with rsa-sha1 over a SHA-1 digest, X002 with rsa-sha256 over a SHA-256 digest. The
   * signature value is set later, once the SignedInfo has been digested.
   */
  public Signature(AuthenticationVersion version, byte[] digestValue) {
    // Only version 1 picks SHA-1, and any other value, not just 2, falls to SHA-256. For example,
    // version 2 gives rsa-sha256 with digest method xmlenc#sha256.
    if (version.getVersion() == 1)
      signedInfo = new SignedInfo(RSA_SHA1, SHA1, digestValue);
    else
      signedInfo = new SignedInfo(RSA_SHA256, SHA256, digestValue);
  }

  public String getSignatureMethod() {
    // Reads the Algorithm attribute of the SignatureMethod child, so it needs a set or parsed
    // SignedInfo.
    return signedInfo.signatureMethod.algorithm;
  }

  public byte[] getDigestValue() {
    // The digest held in the Reference's DigestValue, that is, of the canonicalised authenticated
    // elements.
    return signedInfo.reference.digestValue.getValue();
  }

  /**
   * Null until set or parsed.
   */
  public byte[] getSignatureValue() {
    return signatureValue == null ? null : signatureValue.getValue();
  }

  public void setSignatureValue(byte[] signatureValue) {
    // Stored as a new Base64Element, after which printValue includes ds:SignatureValue.
    this.signatureValue = new Base64Element(signatureValue);
  }

  @Override
  protected void printValue(EbicsPrintStream ps) {
    signedInfo.printOut("ds:SignedInfo", ps);
    // Left out while unset, so the SignedInfo can be printed and digested before signing.
    ps.printOut("ds:SignatureValue", signatureValue);
  }

  @Override
  protected EbicsElement createChild(ElementParser parser, String uri, String localName,
      String name) throws SAXException {
    // Children are matched against the XMLDSig namespace itself rather than the parent's URI.
    if (EbicsAttributes.SIGNATURE_NS.equals(uri)) {
      if (localName.equals("SignedInfo") && parser.allowChild(0)) {
        return signedInfo = new SignedInfo();
      }
      if (localName.equals("SignatureValue") && parser.allowChild(1)) {
        return signatureValue = new Base64Element();
      }
    }
    return null;
  }

  @Override
  protected void endElement(ElementParser parser) throws SAXException {
    // Index 1, SignatureValue, is the last mandatory child when parsing.
    parser.checkLastMandatory(1);
  }

  /**
   * CanonicalizationMethod (0), SignatureMethod (1), Reference (2).
   */
  private static class SignedInfo extends EbicsElement {
    private static final long serialVersionUID = 1L;
    private Algorithm canonicalizationMethod;
    private Algorithm signatureMethod;
    private Reference reference;

    SignedInfo() {
    }

    /**
     * Used only by the version constructor, so canonicalisation is always C14N.
     */
    SignedInfo(String signatureMethod, String digestMethod, byte[] digestValue) {
      this.canonicalizationMethod = new Algorithm(C14N);
      this.signatureMethod = new Algorithm(signatureMethod);
      this.reference = new Reference(digestMethod, digestValue);
    }

    @Override
    protected void printValue(EbicsPrintStream ps) {
      canonicalizationMethod.printOut("CanonicalizationMethod", ps);
      signatureMethod.printOut("SignatureMethod", ps);
      reference.printOut("Reference", ps);
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri, String localName,
        String name) throws SAXException {
      if (parser.isParentUri(uri)) {
        if (localName.equals("CanonicalizationMethod") && parser.allowChild(0)) {
          return canonicalizationMethod = new Algorithm();
        }
        if (localName.equals("SignatureMethod") && parser.allowChild(1)) {
          return signatureMethod = new Algorithm();
        }
        if (localName.equals("Reference") && parser.allowChild(2)) {
          return reference = new Reference();
        }
      }
      return null;
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException {
      // Checks that the children up to Reference, at index 2, are present.
      parser.checkLastMandatory(2);
    }
  }

  /**
   * Attribute URI; Transforms with one Transform (0), DigestMethod (1), DigestValue (2).
   */
  private static class Reference extends EbicsElement {
    private static final long serialVersionUID = 1L;
    /**
     * Set to REFERENCE_URI when built, and stored as read when parsed.
     */
    private String uri;
    private Algorithm transform;
    private Algorithm digestMethod;
    private Base64Element digestValue;

    Reference() {
    }

    Reference(String digestMethod, byte[] digestValue) {
      this.uri = REFERENCE_URI;
      this.transform = new Algorithm(C14N);
      this.digestMethod = new Algorithm(digestMethod);
      this.digestValue = new Base64Element(digestValue);
    }

    @Override
    protected void addAttributes(EbicsPrintStream ps) {
      ps.addAttribute("URI", uri);
    }

    @Override
    protected void setAttributes(EbicsAttributes attributes) throws SAXException {
      uri = attributes.getMandatoryValue("URI");
    }

    @Override
    protected void printValue(EbicsPrintStream ps) {
      // No Transforms object exists when printing, so its wrapper is written by hand. closeTag
      // ends the start tag before the Transform is written, and closeElement ends Transforms.
      ps.openElement("Transforms");
      ps.closeTag();
      transform.printOut("Transform", ps);
      ps.closeElement();
      digestMethod.printOut("DigestMethod", ps);
      digestValue.printOut("DigestValue", ps);
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri, String localName,
        String name) throws SAXException {
      if (parser.isParentUri(uri)) {
        if (localName.equals("Transforms") && parser.allowChild(0)) {
          // The Transforms element itself is not kept; it writes its Transform into this
          // reference's transform field.
          return new Transforms(this);
        }
        if (localName.equals("DigestMethod") && parser.allowChild(1)) {
          return digestMethod = new Algorithm();
        }
        if (localName.equals("DigestValue") && parser.allowChild(2)) {
          return digestValue = new Base64Element();
        }
      }
      return null;
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException {
      parser.checkLastMandatory(2);
    }
  }

  /**
   * Only parsed: its Transform goes to the reference.
   */
  private static class Transforms extends EbicsElement {
    private static final long serialVersionUID = 1L;
    private final Reference reference;

    Transforms(Reference reference) {
      this.reference = reference;
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri, String localName,
        String name) throws SAXException {
      if (parser.isParentUri(uri) && localName.equals("Transform") && parser.allowChild(0)) {
        // Writes straight into the reference passed in, so the parsed Transform ends up where
        // Reference.printValue reads it.
        return reference.transform = new Algorithm();
      }
      return null;
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException {
      // The Transform at index 0 is mandatory.
      parser.checkLastMandatory(0);
    }
  }

  /**
   * An empty element naming its method in the Algorithm attribute.
   */
  private static class Algorithm extends EmptyElement {
    private static final long serialVersionUID = 1L;
    private String algorithm;

    Algorithm() {
    }

    Algorithm(String algorithm) {
      this.algorithm = algorithm;
    }

    @Override
    protected void addAttributes(EbicsPrintStream ps) {
      // The method is written only as this attribute, and the element has no content.
      ps.addAttribute("Algorithm", algorithm);
    }

    @Override
    protected void setAttributes(EbicsAttributes attributes) throws SAXException {
      // Read through getMandatoryValue, since the element carries its method nowhere else.
      algorithm = attributes.getMandatoryValue("Algorithm");
    }
  }
}
