/*
 * Holds the static header fields of an unsecured request, from HostID to SecurityMedium in a fixed
 * order, with no nonce or timestamp. createChild maps each child name to its position and stores a
 * new element in its field. printValue writes the fields back in the same order, and endElement
 * requires SecurityMedium, the last position. The constructor covers the mandatory fields; the
 * optional SystemID and Product are set afterwards through their setters.
 */
package de.garvovio.ebics.schema.keymgmtrequest;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.request.Product;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.SecurityMedium;
import de.garvovio.ebics.schema.types.UserID;

import org.xml.sax.SAXException;

/**
 * Static header of an unsecured request: HostID 0, PartnerID 1, UserID 2, SystemID 3, Product 4,
 * OrderDetails 5, SecurityMedium 6. SystemID and Product are optional. No nonce, no timestamp.
 */
public class UnsecuredRequestStaticHeader extends EbicsElement
{
  private static final long serialVersionUID = 1L;

  private HostID hostID;

  private PartnerID partnerID;

  private UserID userID;

  private UserID systemID;

  private Product product;

  private UnsecuredRequestOrderDetails orderDetails;

  private SecurityMedium securityMedium;

  public UnsecuredRequestStaticHeader()
  {
  }

  /**
   * systemID and product stay null here; printValue then passes them to ps.printOut, the form used
   * for optional values.
   */
  public UnsecuredRequestStaticHeader(HostID hostID, PartnerID partnerID, UserID userID,
      UnsecuredRequestOrderDetails orderDetails, SecurityMedium securityMedium)
  {
    this.hostID = hostID;
    this.partnerID = partnerID;
    this.userID = userID;
    this.orderDetails = orderDetails;
    this.securityMedium = securityMedium;
  }

  public HostID getHostID()
  {
    return hostID;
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

  public void setSystemID(UserID systemID)
  {
    this.systemID = systemID;
  }

  public Product getProduct()
  {
    return product;
  }

  public void setProduct(Product product)
  {
    this.product = product;
  }

  public UnsecuredRequestOrderDetails getOrderDetails()
  {
    return orderDetails;
  }

  @Override
  public void printValue(EbicsPrintStream ps)
  {
    hostID.printOut("HostID", ps);
    partnerID.printOut("PartnerID", ps);
    userID.printOut("UserID", ps);
    // The optional fields go through ps.printOut with the value as argument; the others are
    // printed directly and must be non-null.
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
      if ("PartnerID".equals(name) && parser.allowChild(1)) {
        return partnerID = new PartnerID();
      }
      if ("UserID".equals(name) && parser.allowChild(2)) {
        return userID = new UserID();
      }
      if ("SystemID".equals(name) && parser.allowChild(3)) {
        return systemID = new UserID();
      }
      // Product passes 2, the UserID position, as the last mandatory one before it, so SystemID at
      // 3 may be skipped.
      if ("Product".equals(name) && parser.allowChild(2, 4)) {
        return product = new Product();
      }
      // OrderDetails also passes 2, because both SystemID (3) and Product (4) may be missing. For
      // example, HostID, PartnerID, UserID, OrderDetails is accepted.
      if ("OrderDetails".equals(name) && parser.allowChild(2, 5)) {
        return orderDetails = new UnsecuredRequestOrderDetails();
      }
      if ("SecurityMedium".equals(name) && parser.allowChild(6)) {
        return securityMedium = new SecurityMedium();
      }
    }
    return null;
  }

  @Override
  protected void endElement(ElementParser parser) throws SAXException
  {
    // 6 is SecurityMedium's position, so a header that ends before it fails.
    parser.checkLastMandatory(6);
  }
}
