/*
 * The OrderDetails element: order type, order ID, order attribute and at most one order params
 * element. printValue picks the params element name from the runtime type of orderParams.
 * createChild does the reverse: the element name picks which params class to create. Supported
 * names are the HV*, Standard and Generic params in the parent namespace. FDL and FUL params are
 * accepted for any namespace other than H002. endElement leaves the check that required children
 * are present to the parser.
 */
package de.garvovio.ebics.schema.request;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.h003.FDLOrderParams;
import de.garvovio.ebics.schema.h003.FULOrderParams;
import de.garvovio.ebics.schema.orders.GenericOrderParams;
import de.garvovio.ebics.schema.orders.HVDOrderParams;
import de.garvovio.ebics.schema.orders.HVEOrderParams;
import de.garvovio.ebics.schema.orders.HVSOrderParams;
import de.garvovio.ebics.schema.orders.HVTOrderParams;
import de.garvovio.ebics.schema.orders.HVUOrderParams;
import de.garvovio.ebics.schema.orders.HVZOrderParams;
import de.garvovio.ebics.schema.orders.StandardOrderParams;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import org.xml.sax.SAXException;

public class OrderDetails extends EbicsElement
{

    private static final long serialVersionUID = 1L;

    private OrderType orderType;

    private OrderID orderID;

    private OrderAttribute orderAttribute;

    /**
     * Holds whichever params element was read or supplied; its concrete class decides the element
     * name used on output.
     */
    private EbicsElement orderParams;

    public OrderDetails()
    {

    }

    /**
     * orderType and orderAttribute are printed by calling methods on them, so they must be
     * non-null before printValue; orderParams may be null.
     */
    public OrderDetails(OrderType orderType, OrderID orderID,
            OrderAttribute orderAttribute, EbicsElement orderParams)
    {
        this.orderType = orderType;
        this.orderID = orderID;
        this.orderAttribute = orderAttribute;
        this.orderParams = orderParams;
    }

    public OrderAttribute getOrderAttribute()
    {
        return this.orderAttribute;
    }

    public OrderID getOrderID()
    {
        return this.orderID;
    }

    public OrderType getOrderType()
    {
        return this.orderType;
    }

    public EbicsElement getOrderParams()
    {
        return this.orderParams;
    }

    @Override
    public void printValue(EbicsPrintStream ps)
    {
        this.orderType.printOut("OrderType", ps);
        ps.printOut("OrderID", this.orderID);
        this.orderAttribute.printOut("OrderAttribute", ps);
        // The instanceof checks run in this order, so an object matching more than one type gets
        // the first matching name. A null orderParams writes nothing, and any unlisted type throws
        // IllegalStateException.
        if (this.orderParams instanceof FDLOrderParams)
        {
            this.orderParams.printOut("FDLOrderParams", ps);
        }
        else if (this.orderParams instanceof FULOrderParams)
        {
            this.orderParams.printOut("FULOrderParams", ps);
        }
        else if (this.orderParams instanceof HVEOrderParams)
        {
            this.orderParams.printOut("HVEOrderParams", ps);
        }
        else if (this.orderParams instanceof HVSOrderParams)
        {
            this.orderParams.printOut("HVSOrderParams", ps);
        }
        else if (this.orderParams instanceof HVTOrderParams)
        {
            this.orderParams.printOut("HVTOrderParams", ps);
        }
        else if (this.orderParams instanceof HVDOrderParams)
        {
            this.orderParams.printOut("HVDOrderParams", ps);
        }
        else if (this.orderParams instanceof HVUOrderParams)
        {
            this.orderParams.printOut("HVUOrderParams", ps);
        }
        else if (this.orderParams instanceof HVZOrderParams)
        {
            this.orderParams.printOut("HVZOrderParams", ps);
        }
        else if (this.orderParams instanceof StandardOrderParams)
        {
            this.orderParams.printOut("StandardOrderParams", ps);
        }
        else if (this.orderParams instanceof GenericOrderParams)
        {
            this.orderParams.printOut("GenericOrderParams", ps);
        }
        else if (this.orderParams != null)
        {
            throw new IllegalStateException("Unknown order params type: "
                    + this.orderParams.getClass().getName());
        }
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri,
            String localName, String qName) throws SAXException
    {
        if (parser.isParentUri(uri))
        {
            if ("OrderType".equals(localName) && parser.allowChild(0))
            {
                return this.orderType = new OrderType();
            }
            if ("OrderID".equals(localName) && parser.allowChild(1))
            {
                return this.orderID = new OrderID();
            }
            // Passes two indices to allowChild, unlike OrderType and OrderID, which pass one.
            if ("OrderAttribute".equals(localName)
                    && parser.allowChild(0, 2))
            {
                return this.orderAttribute = new OrderAttribute();
            }
            // All params elements share index 3, so they are alternatives for one slot and the
            // field keeps the last one created.
            if ("HVDOrderParams".equals(localName)
                    && parser.allowChild(3))
            {
                return this.orderParams = new HVDOrderParams();
            }
            if ("HVEOrderParams".equals(localName)
                    && parser.allowChild(3))
            {
                return this.orderParams = new HVEOrderParams();
            }
            if ("HVSOrderParams".equals(localName)
                    && parser.allowChild(3))
            {
                return this.orderParams = new HVSOrderParams();
            }
            if ("HVTOrderParams".equals(localName)
                    && parser.allowChild(3))
            {
                return this.orderParams = new HVTOrderParams();
            }
            if ("HVUOrderParams".equals(localName)
                    && parser.allowChild(3))
            {
                return this.orderParams = new HVUOrderParams();
            }
            if ("HVZOrderParams".equals(localName)
                    && parser.allowChild(3))
            {
                return this.orderParams = new HVZOrderParams();
            }
            if ("StandardOrderParams".equals(localName)
                    && parser.allowChild(3))
            {
                return this.orderParams = new StandardOrderParams();
            }
            if ("GenericOrderParams".equals(localName)
                    && parser.allowChild(3))
            {
                return this.orderParams = new GenericOrderParams();
            }
        }
        // This check sits outside the isParentUri block, so FDL and FUL params are matched for any
        // namespace except the H002 one.
        if (!ProtocolVersion.H002.getNamespace().equals(uri))
        {
            if ("FDLOrderParams".equals(localName)
                    && parser.allowChild(3))
            {
                return this.orderParams = new FDLOrderParams();
            }
            if ("FULOrderParams".equals(localName)
                    && parser.allowChild(3))
            {
                return this.orderParams = new FULOrderParams();
            }
        }

        return null;
    }

    @Override
    public void endElement(ElementParser parser) throws SAXException
    {
        parser.checkLastMandatory(3);
    }

}
