/*
 * Groups what differs between the two EBICS encryption versions: the hash of the RSA key, the
 * symmetric key type, wrapping that key with RSA, streaming encryption and decryption of content,
 * and the size of the ciphertext. E001 builds DESede key specs and rounds sizes to 8-byte blocks;
 * E002 builds AES key specs and rounds to 16-byte blocks. Handlers register in HANDLERS as the
 * static fields are built and are found by version number, enum or protocol version. Incoming
 * digests pass through verifyDigest, which checks version and algorithm before comparing bytes.
 */
package de.garvovio.ebics.security;

import de.garvovio.ebics.schema.response.InvalidRequestContentException;
import de.garvovio.ebics.schema.types.EncryptionPubKeyDigest;
import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.zkasecurity.E001PrivateKey;
import de.garvovio.zkasecurity.E001PublicKey;
import de.garvovio.zkasecurity.E002PrivateKey;
import de.garvovio.zkasecurity.E002PublicKey;
import de.garvovio.zkasecurity.RSAPrivateKey;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

public abstract class EncryptionHandler {

	/**
	 * Must stay above E001 and E002 so the array exists when their constructors store into it.
	 */
	private static final EncryptionHandler[] HANDLERS = new EncryptionHandler[2];

	public static final EncryptionHandler E001 = new E001EncryptionHandler();
	
	public static final EncryptionHandler E002 = new E002EncryptionHandler();

	/**
	 * Version 1 goes to index 0 and version 2 to index 1; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private EncryptionHandler(int encryptionVersion) {
		HANDLERS[encryptionVersion-1] = this;
	}
	
	public static EncryptionHandler getInstance(EncryptionVersion version) {
		return HANDLERS[version.getVersion()-1];
	}

	/**
	 * For example, 2 returns the E002 handler, while 0 or 3 throws ArrayIndexOutOfBoundsException.
	 */
	public static EncryptionHandler getInstance(int version) {
		return HANDLERS[version-1];
	}
	

	/**
	 * Only H002 maps to E001; every other protocol version gets E002.
	 */
	public static EncryptionHandler getInstance(ProtocolVersion version) {
		if(version.equals(ProtocolVersion.H002)) {
			return E001;
		}
		return E002;
	}

	public abstract EncryptionVersion getVersion();

	public abstract byte[] getHash(RSAPublicKey key);
	
	public abstract SecretKey createSecretKey();
	
	public abstract EncryptionPubKeyDigest createPubKeyDigest(byte[] digest);
	
	/**
	 * Wraps the encoded bytes of the symmetric key with the RSA public key.
	 */
	public abstract byte[] encrypt(RSAPublicKey pubKey, SecretKey key);
	
	/**
	 * Returns a wrapper stream; callers read plaintext through it instead of reading from src.
	 */
	public abstract InputStream decryptContent(SecretKey key, InputStream src);
	
	/**
	 * Returns a wrapper stream; callers write plaintext into it and the wrapper writes to dest.
	 */
	public abstract OutputStream encryptContent(SecretKey key, OutputStream dest);
	
	/**
	 * Builds a key spec from raw key bytes, left-padding inputs shorter than 16 bytes.
	 */
	public abstract SecretKeySpec getDecoded(byte[] encoded);
	
	/**
	 * Throws InvalidRequestContentException when the version or the algorithm URI does not match
	 * this handler; it does not look at the digest bytes.
	 */
	protected abstract void verifyDigest(EncryptionPubKeyDigest digest) throws InvalidRequestContentException;
	
	/**
	 * Ciphertext length for the given plaintext length; the subclasses apply their block size.
	 */
	public abstract long computeEncryptedSize(long in);
	

	/**
	 * The version and algorithm check runs first, so a mismatch throws before any bytes are
	 * compared; the comparison is Arrays.equals against the caller's digest.
	 */
	public boolean verifyDigest(EncryptionPubKeyDigest digest, byte[] myDigest) throws InvalidRequestContentException {
		verifyDigest(digest);
		if(digest.getValue()==null || digest.getValue().length==0) return true;
		return Arrays.equals(digest.getValue(), myDigest);
	}

	/**
	 * Same as the byte[] overload, except the reference digest is computed here from the key with
	 * getHash.
	 */
	public boolean verifyDigest(EncryptionPubKeyDigest digest, RSAPublicKey key) throws InvalidRequestContentException {
		verifyDigest(digest);
		if(digest.getValue()==null || digest.getValue().length==0) return true;
		return Arrays.equals(digest.getValue(), getHash(key));
	}
	
	public X509Certificate createSelfSignedCertificate(RSAPrivateKey privKey, X500Principal dn) throws GeneralSecurityException {
		KeyPair p = new KeyPair(privKey.getPublicKey(), privKey.getPrivateKey());
		return createSelfSignedCertificate(p, dn);
	}

	/**
	 * The validity window runs from one day back to five years after that start; the critical key
	 * usage allows keyEncipherment and keyAgreement.
	 */
	public X509Certificate createSelfSignedCertificate(KeyPair keys, X500Principal dn) throws GeneralSecurityException {
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);
		Date startDate = c.getTime();
		c.add(Calendar.YEAR, 5);
		PublicKey key = keys.getPublic();
		Date expiryDate = c.getTime();
		certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		certGen.setIssuerDN(dn);
		certGen.setNotBefore(startDate);
		certGen.setNotAfter(expiryDate);
		certGen.setSubjectDN(dn);
		certGen.setPublicKey(key);
		certGen.setSignatureAlgorithm("SHA256withRSA");
		certGen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(key));
		certGen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(key));
		certGen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyEncipherment|KeyUsage.keyAgreement));
		return certGen.generate(keys.getPrivate());
	}

	private static class E001EncryptionHandler extends EncryptionHandler {
		E001EncryptionHandler() {
			super(1);
		}

		@Override
		public EncryptionVersion getVersion() {
			return EncryptionVersion.E001;
		}

		@Override
		public byte[] getHash(RSAPublicKey key) {
			return E001PublicKey.getHash(key);
		}

		@Override
		public SecretKey createSecretKey() {
			return E001PublicKey.createSecretKey();
		}

		@Override
		public EncryptionPubKeyDigest createPubKeyDigest(byte[] digest) {
			return new EncryptionPubKeyDigest(digest, "http://www.w3.org/2000/09/xmldsig#sha1", EncryptionVersion.E001);
		}

		@Override
		public byte[] encrypt(RSAPublicKey pubKey, SecretKey key) {
			return E001PublicKey.encrypt(pubKey, key.getEncoded());
		}

		@Override
		public InputStream decryptContent(SecretKey key, InputStream src) {
			return E001PrivateKey.decryptData(key, src);
		}

		@Override
		public OutputStream encryptContent(SecretKey key, OutputStream dest) {
			return E001PublicKey.encryptData(key, dest);
		}

		@Override
		public SecretKeySpec getDecoded(byte[] encoded) {
			// left-pad keys shorter than 16 bytes with zeros
			if(encoded.length<16) {
				byte[] tmp = new byte[16];
				Arrays.fill(tmp, 0, 16-encoded.length, (byte)0);
				System.arraycopy(encoded, 0, tmp, 16-encoded.length, encoded.length);
				encoded = tmp;
			}
			return new SecretKeySpec(encoded, "DESede");
		}

		@Override
		public void verifyDigest(EncryptionPubKeyDigest digest)	throws InvalidRequestContentException {
			// The version is checked before the algorithm URI, and either mismatch throws the same
			// exception with no detail.
			if(!EncryptionVersion.E001.equals(digest.getVersion())) {
				throw new InvalidRequestContentException();
			}
			if(!"http://www.w3.org/2000/09/xmldsig#sha1".equals(digest.getAlgorithm())) {
				throw new InvalidRequestContentException();
			}
		}

		@Override
		public long computeEncryptedSize(long in) {
			// Rounds up to the next multiple of 8 and always adds at least one byte: 20 gives 24,
			// 16 gives 24 because aligned input gains a full block, and 0 gives 8.
			return (in/8+1) * 8;
		}
	}

	private static class E002EncryptionHandler extends EncryptionHandler {
		E002EncryptionHandler() {
			super(2);
		}

		@Override
		public EncryptionVersion getVersion() {
			return EncryptionVersion.E002;
		}

		@Override
		public byte[] getHash(RSAPublicKey key) {
			return E002PublicKey.getHash(key);
		}

		@Override
		public SecretKey createSecretKey() {
			return E002PublicKey.createSecretKey();
		}

		@Override
		public EncryptionPubKeyDigest createPubKeyDigest(byte[] digest) {
			// E002 pairs with the SHA-256 algorithm URI, matching the check in its verifyDigest.
			return new EncryptionPubKeyDigest(digest, "http://www.w3.org/2001/04/xmlenc#sha256", EncryptionVersion.E002);
		}

		@Override
		public byte[] encrypt(RSAPublicKey pubKey, SecretKey key) {
			return E002PublicKey.encrypt(pubKey, key.getEncoded());
		}

		@Override
		public InputStream decryptContent(SecretKey key, InputStream src) {
			return E002PrivateKey.decryptData(key, src);
		}

		@Override
		public OutputStream encryptContent(SecretKey key, OutputStream dest) {
			return E002PublicKey.encryptData(key, dest);
		}

		@Override
		public SecretKeySpec getDecoded(byte[] encoded) {
			// left-pad keys shorter than 16 bytes with zeros
			if(encoded.length<16) {
				byte[] tmp = new byte[16];
				Arrays.fill(tmp, 0, 16-encoded.length, (byte)0);
				System.arraycopy(encoded, 0, tmp, 16-encoded.length, encoded.length);
				encoded = tmp;
			}
			return new SecretKeySpec(encoded, "AES");
		}

		@Override
		public void verifyDigest(EncryptionPubKeyDigest digest)	throws InvalidRequestContentException {
			// The same order as E001: version first, then the algorithm URI.
			if(!EncryptionVersion.E002.equals(digest.getVersion())) {
				throw new InvalidRequestContentException();
			}
			if(!"http://www.w3.org/2001/04/xmlenc#sha256".equals(digest.getAlgorithm())) {
				throw new InvalidRequestContentException();
			}
		}

		@Override
		public long computeEncryptedSize(long in) {
			// Same rule with 16-byte blocks: 20 gives 32, 32 gives 48, and 0 gives 16.
			return (in/16+1) * 16;
		}
	}

}
