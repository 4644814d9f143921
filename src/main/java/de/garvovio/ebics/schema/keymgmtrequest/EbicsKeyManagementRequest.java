package de.garvovio.ebics.schema.keymgmtrequest;

/**
 * The root elements of the key management requests (INI, HIA, HSA, H3K, HPB).
 */
public interface EbicsKeyManagementRequest
{
}
