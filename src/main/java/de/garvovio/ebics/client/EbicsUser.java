package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.EncryptionVersion;

import java.security.interfaces.RSAPublicKey;

/** A user whose own keys authenticate requests and decrypt what the bank sends */
public interface EbicsUser extends EbicsBusinessUser
{
	EbicsPartner getPartner();

	/** Signs the digest of the canonical SignedInfo with the authentication key (X001/X002) */
	byte[] authenticate(AuthenticationVersion version, byte[] digest);

	/** Decrypts a transaction key the bank encrypted for the encryption key (E001/E002) */
	byte[] decrypt(EncryptionVersion version, byte[] transactionKey);

	/** The public encryption key, whose digest the bank names with the transaction key */
	RSAPublicKey getEncryptionKey();
}
