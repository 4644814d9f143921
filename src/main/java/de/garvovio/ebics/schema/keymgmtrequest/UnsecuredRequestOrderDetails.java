package de.garvovio.ebics.schema.keymgmtrequest;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.request.OrderAttribute;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import org.xml.sax.SAXException;

/**
 * Has the same children as OrderDetails, used inside unsecured requests.
 */
public class UnsecuredRequestOrderDetails extends EbicsElement
{
  private static final long serialVersionUID = 1L;
  
  private OrderType orderType;

  private OrderID orderID;

  private OrderAttribute orderAttribute;

  public UnsecuredRequestOrderDetails()
  {
  }
  
  public UnsecuredRequestOrderDetails(
      OrderType orderType, OrderID orderID, OrderAttribute orderAttribute
  )
  {
    this.orderType = orderType;
    this.orderID = orderID;
    this.orderAttribute = orderAttribute;
  }

  public OrderAttribute getOrderAttribute()
  {
    return orderAttribute;
  }

  public OrderID getOrderID()
  {
    return orderID;
  }

  public OrderType getOrderType()
  {
    return orderType;
  }
  

  /**
   * Prints the element value.
   *
   * @param ps The stream to print
   */
  @Override
  public void printValue(EbicsPrintStream ps)
  {
    orderType.printOut("OrderType", ps);
    // OrderID is printed through the stream, unlike OrderType and OrderAttribute, which must be
    // non-null.
    ps.printOut("OrderID", orderID);
    orderAttribute.printOut("OrderAttribute", ps);
  }

  /**
   * Creates the child element for the given name, or returns <code>null</code> if it is
   * not expected inside this element. OrderID is only accepted before H004.
   */
  @Override
  protected EbicsElement createChild(ElementParser parser,
      String namespace, String name, String qname) throws SAXException
  {
    if (parser.isParentUri(namespace)) {
      if ("OrderType".equals(name) && parser.allowChild(0)) {
        return orderType = new OrderType();
      }
      // getVersion() gives the H number, for example 3 for H003 and 4 for H004.
      int version = ProtocolVersion.fromNameSpace(namespace).getVersion();
      if (version < 4 && "OrderID".equals(name) && parser.allowChild(1)) {
        return orderID = new OrderID();
      }
      // Before H004 the lower bound is 1, after the OrderID slot. From H004 on, OrderID is
      // refused, so OrderAttribute may follow OrderType directly at 0.
      if ("OrderAttribute".equals(name) && parser.allowChild(version < 4 ? 1 : 0, 2)) {
        return orderAttribute = new OrderAttribute();
      }
    }
    return null;
  }

  /**
   * Checks the mandatory children when the end tag is reached.
   *
   * @param parser The parser used for parsing this element.
   * @throws SAXException if a mandatory value was missing.
   */
  @Override
public void endElement(ElementParser parser) throws SAXException
  {
    parser.checkLastMandatory(2);
  }
}
