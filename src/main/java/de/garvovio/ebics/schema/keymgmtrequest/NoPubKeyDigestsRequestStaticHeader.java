/*
 * Holds the static header fields of a request without bank key digests, parsed and printed in a
 * fixed order from HostID to SecurityMedium. createChild maps each child name to its position and
 * stores a new element in the matching field. printValue writes the fields back in that order, and
 * endElement requires SecurityMedium, the last position, to have been reached.
 */
package de.garvovio.ebics.schema.keymgmtrequest;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.request.Product;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.Nonce;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.SecurityMedium;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.ebics.schema.types.UserID;

import org.xml.sax.SAXException;

/**
 * Static header of a request without bank key digests: HostID 0, Nonce 1, Timestamp 2, PartnerID
 * 3, UserID 4, SystemID 5, Product 6, OrderDetails 7, SecurityMedium 8. SystemID and Product are
 * optional.
 */
public class NoPubKeyDigestsRequestStaticHeader extends EbicsElement
{
  private static final long serialVersionUID = 1L;

  private HostID hostID;

  private Nonce nonce;

  private TimeStamp timestamp;

  private PartnerID partnerID;

  private UserID userID;

  /**
   * Parsed from the SystemID element but typed as UserID.
   */
  private UserID systemID;

  private Product product;

  private OrderDetails orderDetails;

  private SecurityMedium securityMedium;

  public NoPubKeyDigestsRequestStaticHeader()
  {
  }

  /**
   * systemID and product may be passed as null; printValue then leaves them out.
   */
  public NoPubKeyDigestsRequestStaticHeader(HostID hostID, Nonce nonce, TimeStamp timestamp,
      PartnerID partnerID, UserID userID, UserID systemID, Product product, OrderDetails orderDetails,
      SecurityMedium securityMedium)
  {
    this.hostID = hostID;
    this.nonce = nonce;
    this.timestamp = timestamp;
    this.partnerID = partnerID;
    this.userID = userID;
    this.systemID = systemID;
    this.product = product;
    this.orderDetails = orderDetails;
    this.securityMedium = securityMedium;
  }

  public HostID getHostID()
  {
    return hostID;
  }

  public Nonce getNonce()
  {
    return nonce;
  }

  public TimeStamp getTimestamp()
  {
    return timestamp;
  }

  public PartnerID getPartnerID()
  {
    return partnerID;
  }

  public UserID getUserID()
  {
    return userID;
  }

  public UserID getSystemID()
  {
    return systemID;
  }

  public Product getProduct()
  {
    return product;
  }

  public OrderDetails getOrderDetails()
  {
    return orderDetails;
  }

  @Override
  public void printValue(EbicsPrintStream ps)
  {
    hostID.printOut("HostID", ps);
    nonce.printOut("Nonce", ps);
    timestamp.printOut("Timestamp", ps);
    partnerID.printOut("PartnerID", ps);
    userID.printOut("UserID", ps);
    // SystemID and Product go through ps.printOut with the value as argument, the form used where
    // a field may be null; the other fields are printed directly and must be set.
    ps.printOut("SystemID", systemID);
    ps.printOut("Product", product);
    orderDetails.printOut("OrderDetails", ps);
    securityMedium.printOut("SecurityMedium", ps);
  }

  @Override
  protected EbicsElement createChild(ElementParser parser, String namespace, String name,
      String qname) throws SAXException
  {
    if (parser.isParentUri(namespace)) {
      if ("HostID".equals(name) && parser.allowChild(0)) {
        return hostID = new HostID();
      }
      if ("Nonce".equals(name) && parser.allowChild(1)) {
        return nonce = new Nonce();
      }
      if ("Timestamp".equals(name) && parser.allowChild(2)) {
        return timestamp = new TimeStamp();
      }
      if ("PartnerID".equals(name) && parser.allowChild(3)) {
        return partnerID = new PartnerID();
      }
      if ("UserID".equals(name) && parser.allowChild(4)) {
        return userID = new UserID();
      }
      if ("SystemID".equals(name) && parser.allowChild(5)) {
        return systemID = new UserID();
      }
      // Product passes 4, the UserID position, as the last mandatory one before it. It may
      // therefore follow UserID directly when SystemID is absent, or follow SystemID.
      if ("Product".equals(name) && parser.allowChild(4, 6)) {
        return product = new Product();
      }
      // OrderDetails also passes 4, because SystemID (5) and Product (6) before it are both
      // optional. For example, UserID followed directly by OrderDetails is accepted at position 7.
      if ("OrderDetails".equals(name) && parser.allowChild(4, 7)) {
        return orderDetails = new OrderDetails();
      }
      // SecurityMedium takes only its position, 8, because OrderDetails before it is mandatory.
      if ("SecurityMedium".equals(name) && parser.allowChild(8)) {
        return securityMedium = new SecurityMedium();
      }
    }
    return null;
  }

  @Override
  protected void endElement(ElementParser parser) throws SAXException
  {
    // 8 is SecurityMedium's position, so a header that ends before it fails the parse.
    parser.checkLastMandatory(8);
  }
}
