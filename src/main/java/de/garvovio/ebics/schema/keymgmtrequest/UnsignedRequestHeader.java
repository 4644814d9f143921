package de.garvovio.ebics.schema.keymgmtrequest;

/**
 * Header of an unsigned request (HSA, H3K): as the unsecured request's header, with the unsigned
 * request's static header.
 */
public class UnsignedRequestHeader extends UnsecuredRequestHeader
{
  private static final long serialVersionUID = 1L;

  public UnsignedRequestHeader()
  {
  }

  public UnsignedRequestHeader(UnsignedRequestStaticHeader staticHeader)
  {
    super(staticHeader);
  }

  @Override
  public UnsignedRequestStaticHeader getStatic()
  {
    return (UnsignedRequestStaticHeader) super.getStatic();
  }

  @Override
  protected UnsecuredRequestStaticHeader createStatic()
  {
    return new UnsignedRequestStaticHeader();
  }
}
