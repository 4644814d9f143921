/*
 * Carries the order data of an unsecured request as a Base64 element holding deflate-compressed
 * bytes. The constructors compress raw bytes, or an HIA order data element that is first
 * serialised through EbicsPrintStream. getOrderData returns an inflating stream over the stored
 * bytes, and parsing fills the Base64 element from the OrderData child.
 */
package de.garvovio.ebics.schema.keymgmtrequest;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.orders.HIARequestOrderData;
import de.garvovio.ebics.schema.response.InvalidRequestException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.xml.sax.SAXException;

public class UnsecuredRequestDataTransfer extends EbicsElement
{
  private static final long serialVersionUID = 1L;
  /**
   * Holds the compressed bytes; it is null until a constructor or the parser sets it, and while
   * null printValue writes nothing.
   */
  Base64Element orderData;
  
  public UnsecuredRequestDataTransfer()
  {
  }
  
  public UnsecuredRequestDataTransfer(byte[] orderData)
  {
    setOrderData(orderData);
  }
  
  public UnsecuredRequestDataTransfer(HIARequestOrderData hia)
  {
    setOrderData(EbicsPrintStream.toByteArray(hia));
  }
  
  public InputStream getOrderData() throws InvalidRequestException
  {
    // Decompression happens lazily as the caller reads, so corrupt data shows up as an exception
    // from read, not here. orderData must already be set.
    return new InflaterInputStream(new ByteArrayInputStream(orderData.getValue()));
  }
  
  // Stores the order data deflate-compressed
  private void setOrderData(byte[] orderData)
  {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DeflaterOutputStream gos = new DeflaterOutputStream(bos);
      gos.write(orderData);
      // Closing finishes the deflate stream and writes its trailer into bos; taking the bytes
      // before close would give incomplete data.
      gos.close();
      this.orderData = new Base64Element(bos.toByteArray());
    }
    catch (IOException ioe) {
      // ByteArrayOutputStream does no real I/O, so any IOException is wrapped as unchecked.
      throw new RuntimeException(ioe);
    }
    
  }
  
  @Override
  public void printValue(EbicsPrintStream ps)
  {
    if (orderData != null) {
      orderData.printOut("OrderData", ps);
    }
  }

  @Override
  public EbicsElement createChild(
    ElementParser parser,
    String namespace,
    String name,
    String qname
  ) throws SAXException
  {
    if (parser.isParentUri(namespace)) {
      if ("OrderData".equals(name) && parser.allowChild(0)) {
        return orderData = new Base64Element();
      }
    }
    return null;
  }

  @Override
public void endElement(ElementParser parser) throws SAXException
  {
    // OrderData, at index 0, is given as the last mandatory child, so parsing requires it even
    // though printing tolerates null.
    parser.checkLastMandatory(0);
  }
}
