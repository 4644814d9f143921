package de.garvovio.ebics.schema.types;

/**
 * Transaction ID: has the same form, parsing and output as the Nonce (16 bytes, written as 32 hex
 * digits); only the type differs.
 */
public class TransactionID extends Nonce {

	private static final long serialVersionUID = 1L;

	public TransactionID() {
	}

	public TransactionID(byte[] value) {
		super(value);
	}
}
