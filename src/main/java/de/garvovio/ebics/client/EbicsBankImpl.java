/*
 * Holds the client's cached knowledge of one bank: host ID, URL, the expected digests of its
 * encryption and authentication keys with their versions, the keys once received, and the
 * downloaded bank parameters. setBankKeys checks incoming keys against the known digests before
 * storing them, while setDigests replaces the digests and drops any stored keys. Mutators set the
 * transient needsSave flag, and Java serialisation clears it after writing or reading, so callers
 * can poll needsSave to decide when to persist.
 */
package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.orders.HPDResponseOrderData;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;
import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.ebics.security.AuthenticationHandler;
import de.garvovio.ebics.security.EncryptionHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;

/** Bank view from client-side */
public class EbicsBankImpl
	implements EbicsBank, Serializable
{
	private static final long serialVersionUID = 1L;

	private URL url;
	/**
	 * 0 means no version was given. The constructor keeps 0 when the version argument is null, and
	 * readObject turns a stored 0 into 1.
	 */
	private short encrVersion = 0;
	private short authVersion = 0;
	private byte[] e001Digest;
	private byte[] x001Digest;
	private String hostId;
	private RSAPublicKey encrKey = null;
	private RSAPublicKey authKey = null;
	private HPDResponseOrderData bankParameters;
	private Date timestampBankParameters;
	/**
	 * Transient, so it is not serialised; a new instance starts out needing a save, while a
	 * deserialised one does not.
	 */
	private transient boolean needsSave = true;

	/** Instantiate with the given parameters (knowledge of bank keys is not mandated) */
	public EbicsBankImpl(String hostId, URL url,
		EncryptionVersion eVersion, byte[] encrDigest, AuthenticationVersion aVersion, byte[] authDigest)
	{
		// The digest arrays are kept as given, not copied, unlike in setDigests.
		this.hostId = hostId;
		this.url = url;
		if(eVersion != null)
			encrVersion = eVersion.getVersion();
		e001Digest = encrDigest;
		if(aVersion != null)
			authVersion = aVersion.getVersion();
		x001Digest = authDigest;
	}

	/** Retrieve EBICS-URL to connect to */
	public URL getURL() { return url; }

	/** Modify host id */
	public void setHostId(String hostId)
	{
		// hostId must be non-null or equals throws NullPointerException. The flag is only raised
		// here, never cleared, so an earlier unsaved change stays pending.
		needsSave |= !hostId.equals(this.hostId);
		this.hostId = hostId;
	}

	/** Modify URL */
	public void setUrl(URL url)
	{
		// Same rule as setHostId: url must be non-null.
		needsSave |= !url.equals(this.url);
		this.url = url;
	}

	/** Retrieve identification version of encryption digest */
	public EncryptionVersion getEncrVersion() { return EncryptionVersion.getInstance(encrVersion); }

	/** Retrieve encryption digest, null when the version differs */
	public byte[] getEncrDigest(EncryptionVersion version) {
		// A digest is returned only for the version it was recorded with; a stored version 1 and a
		// request for version 2 gives null.
		if(version.getVersion() != encrVersion)
			return null;
		return e001Digest;
	}

	/** Retrieve identification of authentication digest */
	public AuthenticationVersion getAuthVersion() { return AuthenticationVersion.getInstance(authVersion); }

	/** Retrieve authentication digest, null when the version differs */
	public byte[] getAuthDigest(AuthenticationVersion version) {
		if(version.getVersion() != authVersion)
			return null;
		return x001Digest;
	}

	/** Retrieve encryption key, null when never initialized or the version differs */
	public RSAPublicKey getEncrKey(EncryptionVersion version) {
		if(version.getVersion() != encrVersion)
			return null;
		return encrKey;
	}

	/** Retrieve authentication key, null when never initialized or the version differs */
	public RSAPublicKey getAuthKey(AuthenticationVersion version) {
		if(version.getVersion() != authVersion)
			return null;
		return authKey;
	}

	/** Retrieve the host ID how it stands in client-side cache */
	public String getHostId() { return hostId; }

	/** Set the bank keys like they came transmitted from the
	 *  host, if they match the known digest */
	public void setBankKeys(
		EncryptionPubKeyInfo encrKeyInfo, byte[] encrDigest,
		AuthenticationPubKeyInfo authKeyInfo, byte[] authDigest)
		throws DifferingKeyDigestException
	{
		// All new values are read up front, and the fields are overwritten only once both check
		// blocks have finished without throwing.
		EncryptionVersion newEncrVersion = encrKeyInfo.getEncryptionVersion();
		RSAPublicKey newEncrKey = encrKeyInfo.getPubKeyValue().getRSAKeyValue().getPublicKey();

		AuthenticationVersion newAuthVersion = authKeyInfo.getAuthenticationVersion();
		RSAPublicKey newAuthKey = authKeyInfo.getPubKeyValue().getRSAKeyValue().getPublicKey();

		// With no known digest there is nothing to compare, and the new key is accepted. When the
		// version changes, the new key is hashed with the handler of the stored version and
		// compared with the stored digest. If the versions match, or the hashes differ,
		// compareDigests receives both versions and digests.
		if(e001Digest != null) {
			boolean ok = false;
			if(newEncrVersion.getVersion() != encrVersion) {
				EncryptionHandler eh = EncryptionHandler.getInstance(encrVersion);
				ok = Arrays.equals(e001Digest, eh.getHash(newEncrKey));
			}
			if(!ok)
				DifferingKeyDigestException.compareDigests(
					getEncrVersion().getValue(), e001Digest,
					newEncrVersion.getValue(), encrDigest);
		}

		// Same check for the authentication key, using the authentication handler for the stored
		// version.
		if(x001Digest != null) {
			boolean ok = false;
			if(newAuthVersion.getVersion() != authVersion) {
				AuthenticationHandler ah = AuthenticationHandler.getInstance(authVersion);
				ok = Arrays.equals(x001Digest, ah.getHash(newAuthKey));
			}
			if(!ok)
				DifferingKeyDigestException.compareDigests(
					getAuthVersion().getValue(), x001Digest,
					newAuthVersion.getValue(), authDigest);
		}

		// The passed-in digests replace the stored ones as given, and needsSave is set even when
		// nothing changed.
		this.e001Digest = encrDigest;
		encrVersion = newEncrVersion.getVersion();
		this.encrKey = newEncrKey;
		this.x001Digest = authDigest;
		this.authVersion = newAuthVersion.getVersion();
		this.authKey = newAuthKey;
		this.needsSave = true;
	}

	public boolean needsSave()
	{
		return this.needsSave;
	}

	/** Data stored without versions defaults to version 1 */
	private void readObject(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		if(this.authVersion == 0)
			this.authVersion = 1;
		if(this.encrVersion == 0)
			this.encrVersion = 1;
		// A freshly read object matches its stored form, so it does not need saving.
		this.needsSave = false;
	}

	private void writeObject(ObjectOutputStream oos)
		throws IOException
	{
		oos.defaultWriteObject();
		// The flag is cleared only after the write returns; if defaultWriteObject throws, it stays
		// set.
		this.needsSave = false;
	}

	public void setDigests(
		EncryptionVersion eVersion, byte[] encrDigest,
		AuthenticationVersion aVersion, byte[] authDigest)
	{
		// Matching versions and digest contents leave the object and its keys untouched, so no
		// save is requested; Arrays.equals also treats two nulls as equal.
		if(eVersion.getVersion()     == this.encrVersion &&
			aVersion.getVersion()    == this.authVersion &&
			Arrays.equals(encrDigest, this.e001Digest) &&
			Arrays.equals(authDigest, this.x001Digest))
			return;

		this.encrVersion = eVersion.getVersion();
		this.authVersion = aVersion.getVersion();

		// Copies are stored, so later changes to the caller's arrays do not affect this object; a
		// null digest here throws NullPointerException.
		this.e001Digest = encrDigest.clone();
		this.x001Digest = authDigest.clone();
		// Keys checked against the old digests are dropped, and getEncrKey and getAuthKey return
		// null until setBankKeys stores new ones.
		this.authKey = null;
		this.encrKey = null;
		this.needsSave = true;
	}

	public HPDResponseOrderData getBankParameters()
	{
		return this.bankParameters;
	}

	public Date getTimestampBankParameters()
	{
		return this.timestampBankParameters;
	}

	public void setBankParameters(Date timestamp, HPDResponseOrderData bankParameters)
	{
		// Stored as given with no check, and needsSave is set on every call.
		this.timestampBankParameters = timestamp;
		this.bankParameters = bankParameters;
		this.needsSave = true;
	}
}
