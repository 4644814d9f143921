package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.orders.PreValidationRequest;

/**
 * Reads the plain order data of an upload and builds the prevalidation request (GDD) for it.
 */
public interface PreValidationSupplier
{
	void reset();
	void write(byte[] b, int off, int len);
	PreValidationRequest getPrevalidationRequest();
}
