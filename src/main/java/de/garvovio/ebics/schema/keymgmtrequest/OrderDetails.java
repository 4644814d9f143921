/*
 * Holds the order details of a key management request: the order type, an optional order ID and
 * the order attribute. printValue writes them in that order and skips the ID when it is null. When
 * parsing, createChild accepts the same children and allows the ID only for protocol versions
 * below 4; endElement then checks the mandatory children.
 */
package de.garvovio.ebics.schema.keymgmtrequest;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.request.OrderAttribute;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import org.xml.sax.SAXException;

public class OrderDetails extends EbicsElement
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Required for printing; a null order type or order attribute causes a NullPointerException in
   * printValue.
   */
  private OrderType orderType;
  
  private OrderID orderID;

  private OrderAttribute orderAttribute;
  
  public OrderDetails()
  {
  }
  
  public OrderDetails(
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

  @Override
  public void printValue(EbicsPrintStream ps)
  {
    orderType.printOut("OrderType", ps);
    if (orderID != null) {
      orderID.printOut("OrderID", ps);
    }
    orderAttribute.printOut("OrderAttribute", ps);
  }

  @Override
  protected EbicsElement createChild(
    ElementParser parser,
    String namespace,
    String name,
    String qname) throws SAXException
  {
    if (parser.isParentUri(namespace)) {
      if ("OrderType".equals(name) && parser.allowChild(0)) {
        return orderType = new OrderType();
      }
      // OrderID is only accepted before H004
      int version = ProtocolVersion.fromNameSpace(namespace).getVersion();
      if (version < 4 && "OrderID".equals(name) && parser.allowChild(1)) {
        return orderID = new OrderID();
      }
      // allowChild(0, 2) accepts OrderAttribute either right after OrderType or after OrderID, so
      // documents without OrderID, as in H004, still parse.
      if ("OrderAttribute".equals(name) && parser.allowChild(0, 2)) {
        return orderAttribute = new OrderAttribute();
      }
    }
    return null;
  }

  @Override
public void endElement(ElementParser parser) throws SAXException
  {
    // 2, the index of OrderAttribute, is passed as the last mandatory child.
    parser.checkLastMandatory(2);
  }
}
