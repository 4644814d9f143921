package de.garvovio.ebics.schema.keymgmtrequest;

import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.SecurityMedium;
import de.garvovio.ebics.schema.types.UserID;

/**
 * Static header of an unsigned request (HSA, H3K); its children are those of the unsecured one.
 */
public class UnsignedRequestStaticHeader extends UnsecuredRequestStaticHeader
{
  private static final long serialVersionUID = 1L;

  public UnsignedRequestStaticHeader()
  {
  }

  public UnsignedRequestStaticHeader(HostID hostID, PartnerID partnerID, UserID userID,
      UnsecuredRequestOrderDetails orderDetails, SecurityMedium securityMedium)
  {
    super(hostID, partnerID, userID, orderDetails, securityMedium);
  }
}
