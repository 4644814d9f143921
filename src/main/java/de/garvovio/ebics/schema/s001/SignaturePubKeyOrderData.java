/*
 * Models the root element of a signature public-key order: a SignaturePubKeyInfo followed by
 * PartnerID and UserID. During parsing, createChild matches each child by local name in the
 * parent's namespace and stores it in its field, passing allowChild the indexes 0, 1 and 2 in that
 * order. endElement then calls checkLastMandatory with 2. When printing, the three children are
 * written in that same order, the root declares the S001 default namespace plus the ds and xsi
 * prefixes, and name supplies the root tag.
 */
package de.garvovio.ebics.schema.s001;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.UserID;

import org.xml.sax.SAXException;

public class SignaturePubKeyOrderData extends EbicsRootElement {
    private static final long serialVersionUID = 1L;
    
    private SignaturePubKeyInfoType signaturePubKeyInfo;
    private PartnerID partnerID;
    private UserID userID;

    public SignaturePubKeyOrderData() {
    }

    /**
     * All three arguments must be non-null before printing, because printValue calls printOut on
     * each field without a check.
     */
    public SignaturePubKeyOrderData(SignaturePubKeyInfoType signaturePubKeyInfo,
            PartnerID partnerID, UserID userID) {
        this.signaturePubKeyInfo = signaturePubKeyInfo;
        this.partnerID = partnerID;
        this.userID = userID;
    }

    public SignaturePubKeyInfoType getSignaturePubKeyInfo() {
        return signaturePubKeyInfo;
    }

    public PartnerID getPartnerID() {
        return partnerID;
    }

    public UserID getUserID() {
        return userID;
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri, String localName,
        String name) throws SAXException {
      if (parser.isParentUri(uri)
          && localName.equals("SignaturePubKeyInfo") 
          && parser.allowChild(0)) {
          return signaturePubKeyInfo = new SignaturePubKeyInfoType();
      }
      if (parser.isParentUri(uri)
          && localName.equals("PartnerID") 
          && parser.allowChild(1)) {
          return partnerID = new PartnerID();
      }
      if (parser.isParentUri(uri)
          && localName.equals("UserID") 
          && parser.allowChild(2)) {
          return userID = new UserID();
      }
      return null;
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException {
      parser.checkLastMandatory(2);
    }

    @Override
    protected void printValue(EbicsPrintStream ps) {
      signaturePubKeyInfo.printOut("SignaturePubKeyInfo", ps);
      partnerID.printOut("PartnerID", ps);
      userID.printOut("UserID", ps);
    }

    @Override
    protected void addNamespaceDecls(EbicsPrintStream ps) {
      ps.addNamespaceDecl("", "http://www.ebics.org/S001");
      ps.addNamespaceDecl("ds", "http://www.w3.org/2000/09/xmldsig#");
      ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    }

    @Override
    protected void addAttributes(EbicsPrintStream ps) {
      // The schemaLocation value pairs the S001 namespace with its schema file and uses the xsi
      // prefix declared in addNamespaceDecls. It is added before the superclass adds any
      // attributes of its own.
      ps.addAttribute("xsi:schemaLocation", "http://www.ebics.org/S001 http://www.ebics.org/S001/ebics_signature.xsd");
      super.addAttributes(ps);
    }

    @Override
    public String name() {
      return "SignaturePubKeyOrderData";
    }
}
