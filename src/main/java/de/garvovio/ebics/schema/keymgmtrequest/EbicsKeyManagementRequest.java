package de.garvovio.ebics.schema.keymgmtrequest;

import de.garvovio.ebics.schema.request.Product;
import de.garvovio.ebics.schema.types.ProtocolVersion;

/**
 * The root elements of the key management requests (INI, HIA, HSA, H3K, HPB).
 */
public interface EbicsKeyManagementRequest
{
  ProtocolVersion getVersion();

  Product getProduct();
}
