package de.garvovio.ebics.schema;

import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.signature.Signature;
import de.garvovio.ebics.schema.types.Nonce;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.TimeStamp;

/**
 * A request root that carries the authentication signature (X001/X002) in its AuthSignature
 * element, over all of its elements with authenticate="true".
 */
public interface AuthenticableRootElement {
	ProtocolVersion getVersion();

	Signature getAuthSignature();

	void setAuthSignature(Signature signature);

	/**
	 * Null when the request carries no nonce (EbicsRequest outside the initialisation phase).
	 */
	Nonce getNonce() throws EbicsException;

	TimeStamp getTimestamp() throws EbicsException;
}
