/*
 * Maps the body of an unsigned key management request to and from XML, holding only its
 * DataTransfer child. On output printValue writes that child under the name DataTransfer. On input
 * createChild builds it when a matching start tag arrives, and endElement checks that it appeared.
 */
package de.garvovio.ebics.schema.keymgmtrequest;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;

import org.xml.sax.SAXException;

/**
 * Body of an unsigned request: its DataTransfer, with signature and order data.
 */
public class UnsignedRequestBody extends EbicsElement
{
  private static final long serialVersionUID = 1L;

  private UnsignedRequestDataTransfer dataTransfer;

  public UnsignedRequestBody()
  {
  }

  public UnsignedRequestBody(UnsignedRequestDataTransfer dataTransfer)
  {
    this.dataTransfer = dataTransfer;
  }

  public UnsignedRequestDataTransfer getDataTransfer()
  {
    return dataTransfer;
  }

  @Override
  public void printValue(EbicsPrintStream ps)
  {
    // Needs dataTransfer to be set, by the constructor or by parsing, before printing.
    dataTransfer.printOut("DataTransfer", ps);
  }

  @Override
  protected EbicsElement createChild(ElementParser parser, String namespace, String name,
      String qname) throws SAXException
  {
    if (parser.isParentUri(namespace) && "DataTransfer".equals(name) && parser.allowChild(0)) {
      return dataTransfer = new UnsignedRequestDataTransfer();
    }
    return null;
  }

  @Override
  protected void endElement(ElementParser parser) throws SAXException
  {
    parser.checkLastMandatory(0);
  }
}
