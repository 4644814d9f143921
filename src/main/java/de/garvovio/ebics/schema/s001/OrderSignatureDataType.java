/*
 * Represents one order signature and maps it to and from XML. The full constructor wraps the raw
 * signature bytes in a Base64Element, and the getter unwraps them. printValue writes the four
 * children in index order. Parsing fills each field as its element arrives, keeps that order
 * through allowChild, and checks up to index 3 at the end.
 */
package de.garvovio.ebics.schema.s001;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.schema.types.UserID;

import org.xml.sax.SAXException;

/**
 * One order signature (S001): SignatureVersion 0, SignatureValue 1, PartnerID 2, UserID 3.
 */
public class OrderSignatureDataType extends EbicsElement {
  private static final long serialVersionUID = 1L;

  private SignatureVersion signatureVersion;

  /**
   * Holds the signature as Base64 text content, while the constructor and the getter deal in raw
   * bytes.
   */
  private Base64Element signatureValue;

  private PartnerID partnerID;

  private UserID userID;

  public OrderSignatureDataType() {
  }

  public OrderSignatureDataType(SignatureVersion signatureVersion, byte[] signatureValue,
      PartnerID partnerID, UserID userID) {
    this.signatureVersion = signatureVersion;
    this.signatureValue = new Base64Element(signatureValue);
    this.partnerID = partnerID;
    this.userID = userID;
  }

  public SignatureVersion getSignatureVersion() {
    return signatureVersion;
  }

  /**
   * Valid only once the value has been set by the constructor or by parsing, since the field is
   * dereferenced directly.
   */
  public byte[] getSignatureValue() {
    return signatureValue.getValue();
  }

  public PartnerID getPartnerID() {
    return partnerID;
  }

  public UserID getUserID() {
    return userID;
  }

  @Override
  protected void printValue(EbicsPrintStream ps) {
    // All four children are dereferenced directly, so every field must be set before printing.
    signatureVersion.printOut("SignatureVersion", ps);
    signatureValue.printOut("SignatureValue", ps);
    partnerID.printOut("PartnerID", ps);
    userID.printOut("UserID", ps);
  }

  @Override
  protected EbicsElement createChild(ElementParser parser, String uri, String localName,
      String name) throws SAXException {
    // Each name is checked against its own index; an unknown name, a foreign namespace or a
    // refused index returns null.
    if (parser.isParentUri(uri)) {
      if (localName.equals("SignatureVersion") && parser.allowChild(0)) {
        return signatureVersion = new SignatureVersion();
      }
      if (localName.equals("SignatureValue") && parser.allowChild(1)) {
        return signatureValue = new Base64Element();
      }
      if (localName.equals("PartnerID") && parser.allowChild(2)) {
        return partnerID = new PartnerID();
      }
      if (localName.equals("UserID") && parser.allowChild(3)) {
        return userID = new UserID();
      }
    }
    return null;
  }

  @Override
  protected void endElement(ElementParser parser) throws SAXException {
    // Index 3, UserID, is the last mandatory child.
    parser.checkLastMandatory(3);
  }
}
