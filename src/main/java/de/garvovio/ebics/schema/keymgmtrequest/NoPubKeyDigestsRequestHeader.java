/*
 * Wraps the static header of a request without bank key digests, together with an empty mutable
 * part. It is marked authenticate="true", which makes EbicsSignatureContentHandler include it in
 * the authentication digest. Parsing accepts static at 0 and mutable at 1 and requires both, and
 * printing writes them in that order. The mutable part holds nothing, so the shared
 * EmptyElement.INSTANCE is used for it both when parsing and when printing.
 */
package de.garvovio.ebics.schema.keymgmtrequest;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.EmptyElement;
import de.garvovio.ebics.schema.request.Product;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.Nonce;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.SecurityMedium;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.ebics.schema.types.UserID;

import org.xml.sax.SAXException;

/**
 * Header of a request without bank key digests (HPB), marked authenticate="true": the static
 * part (0) and an empty mutable part (1).
 */
public class NoPubKeyDigestsRequestHeader extends EbicsElement
{
  private static final long serialVersionUID = 1L;

  private NoPubKeyDigestsRequestStaticHeader staticHeader;

  public NoPubKeyDigestsRequestHeader()
  {
  }

  /**
   * systemID and product may be null; they are then left out.
   */
  public NoPubKeyDigestsRequestHeader(HostID hostID, Nonce nonce, TimeStamp timestamp,
      PartnerID partnerID, UserID userID, UserID systemID, Product product,
      OrderDetails orderDetails, SecurityMedium securityMedium)
  {
    // The static header is assembled here from the parts, passed on in the same order as its own
    // constructor's parameters.
    this.staticHeader = new NoPubKeyDigestsRequestStaticHeader(hostID, nonce, timestamp, partnerID,
        userID, systemID, product, orderDetails, securityMedium);
  }

  public NoPubKeyDigestsRequestStaticHeader getStatic()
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
    // checkFixed holds the received header to the same authenticate value that addAttributes
    // prints.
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
        return staticHeader = new NoPubKeyDigestsRequestStaticHeader();
      }
      if (name.equals("mutable") && parser.allowChild(1)) {
        // Returning the shared instance means the content of a parsed mutable element is not kept
        // on this header.
        return EmptyElement.INSTANCE;
      }
    }
    return null;
  }

  @Override
  protected void endElement(ElementParser parser) throws SAXException
  {
    // 1 is the mutable position, so a header that ends after static alone fails.
    parser.checkLastMandatory(1);
  }
}
