/*
 * Carries the data transfer of an unsigned request: a user signature and order data, each
 * deflate-compressed and held as a SignatureData and a Base64Element. The writing constructor
 * serialises the signature with EbicsPrintStream through a deflater, then compresses the order
 * bytes separately. getSignatureData inflates and parses the signature for a given protocol
 * version, and getOrderData returns an inflating stream. Parsing fills both elements in order,
 * SignatureData first.
 */
package de.garvovio.ebics.schema.keymgmtrequest;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.orders.UserSignatureData;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.xml.sax.SAXException;

public class UnsignedRequestDataTransfer extends EbicsElement
{
  private static final long serialVersionUID = 1L;

  /**
   * Compressed serialised signature; null until built or parsed.
   */
  SignatureData signatureData;
  
  Base64Element orderData;
  
  public UnsignedRequestDataTransfer()
  {
  }
  
  // Both the signature and the order data are stored deflate-compressed
  public UnsignedRequestDataTransfer(UserSignatureData signature, byte[] hsaBytes)
  {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
      DeflaterOutputStream gos = new DeflaterOutputStream(bos);
      // The signature is written as XML straight into the deflater, so no uncompressed copy is
      // kept.
      EbicsPrintStream eps = new EbicsPrintStream(gos);
      eps.printOut(signature);
      // Closing completes the deflate stream before its bytes are taken from bos.
      gos.close();
      signatureData = new SignatureData(bos.toByteArray());
  
      // Reusing bos after reset needs a new deflater, since the first one is closed and finished.
      bos.reset();
      gos = new DeflaterOutputStream(bos);
      gos.write(hsaBytes);
      gos.close();
      orderData = new Base64Element(bos.toByteArray());
    }
    catch (IOException ioe) {
      // The streams are all in memory, so any IOException is wrapped as unchecked.
      throw new RuntimeException(ioe);
    }
  }
  
  public UserSignatureData getSignatureData(ProtocolVersion protocolVersion) throws IOException, SAXException
  {
    ByteArrayInputStream bis = new ByteArrayInputStream(signatureData.getValue());
    InflaterInputStream is = new InflaterInputStream(bis);
    // The parser is built for the given protocol version, and the parsed root is cast to
    // UserSignatureData.
    return (UserSignatureData)EbicsHandler.parse(is, UserSignatureData.createParser(protocolVersion));
  }
  
  public InputStream getOrderData() throws IOException
  {
    ByteArrayInputStream bis = new ByteArrayInputStream(orderData.getValue());
    // Inflation happens only as the caller reads the stream.
    return new InflaterInputStream(bis);
  }
  
  @Override
  public void printValue(EbicsPrintStream ps)
  {
    // Both elements are required; a null one causes a NullPointerException.
    signatureData.printOut("SignatureData", ps);
    orderData.printOut("OrderData", ps);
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
      if (name.equals("SignatureData") && parser.allowChild(0)) {
        return signatureData = new SignatureData();
      }
      
      if ("OrderData".equals(name) && parser.allowChild(1)) {
        return orderData = new Base64Element();
      }
    }
    return null;
  }

  @Override
public void endElement(ElementParser parser) throws SAXException
  {
    // 1, the OrderData index, is passed as the last mandatory child.
    parser.checkLastMandatory(1);
  }
}
