/*
 * Extends the public-key info that PubKeyInfo parses and prints with one more child,
 * SignatureVersion. Parsing lets the superclass try each child first and only then checks for
 * SignatureVersion. Printing writes the superclass's children first and SignatureVersion last, so
 * the output keeps the parse order.
 */
package de.garvovio.ebics.schema.s001;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.PubKeyInfo;
import de.garvovio.ebics.schema.types.PubKeyValue;
import de.garvovio.ebics.schema.types.SignatureVersion;

import org.xml.sax.SAXException;

public class SignaturePubKeyInfoType extends PubKeyInfo {
  private static final long serialVersionUID = 1L;
  
  private SignatureVersion signatureVersion;

  public SignaturePubKeyInfoType() {
  }

  public SignaturePubKeyInfoType(PubKeyValue pubKeyValue,
      SignatureVersion signatureVersion) {
    super(pubKeyValue);
    this.signatureVersion = signatureVersion;
  }

  public SignatureVersion getSignatureVersion() {
    return signatureVersion;
  }

  @Override
  protected EbicsElement createChild(ElementParser parser, String uri, String localName,
      String name) throws SAXException {
    // The superclass gets first pick, and a non-null result means the child was one of its own
    // elements.
    EbicsElement e = super.createChild(parser, uri, localName, name);
    if (e != null) {
        return e;
    }

    if (parser.isParentUri(uri)
        && localName.equals("SignatureVersion")
        && parser.allowChild(2)) {
        return signatureVersion = new SignatureVersion();
    }
    return null;
  }

  @Override
  protected void endElement(ElementParser parser) throws SAXException {
    parser.checkLastMandatory(2);
  }

  @Override
  protected void printValue(EbicsPrintStream ps) {
    super.printValue(ps);
    signatureVersion.printOut("SignatureVersion", ps);
  }
}
