/*
 * Maps each EBICS authentication version to a handler that hashes RSA public keys, builds the
 * matching public-key digest element and issues self-signed certificates for authentication keys.
 * Two private subclasses exist, one per version, and each one registers itself in HANDLERS from
 * its constructor, so the getInstance overloads are array lookups. Certificate creation lives in
 * the base class; only the key hash and the digest algorithm URI differ per subclass.
 */
package de.garvovio.ebics.security;

import de.garvovio.ebics.schema.types.AuthenticationPubKeyDigest;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.zkasecurity.RSAPrivateKey;
import de.garvovio.zkasecurity.X001PublicKey;
import de.garvovio.zkasecurity.X002PublicKey;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

public abstract class AuthenticationHandler  {

	/**
	 * Declared before X001 and X002 so static initialisation creates the array before their
	 * constructors write into it; placed below them, those writes would throw a
	 * NullPointerException.
	 */
	private static final AuthenticationHandler[] HANDLERS = new AuthenticationHandler[2];

	public static final AuthenticationHandler X001 = new X001AuthenticationHandler();
	
	public static final AuthenticationHandler X002 = new X002AuthenticationHandler();

	/**
	 * The slot is the version minus one: version 1 goes to index 0 and version 2 to index 1, and
	 * any other number throws ArrayIndexOutOfBoundsException during class initialisation.
	 */
	private AuthenticationHandler(int authenticationVersion) {
		HANDLERS[authenticationVersion-1] = this;
	}
	
	public static AuthenticationHandler getInstance(AuthenticationVersion version) {
		return HANDLERS[version.getVersion()-1];
	}

	/**
	 * Versions other than 1 and 2 throw ArrayIndexOutOfBoundsException; for example, 3 would read
	 * index 2 of a two-slot array.
	 */
	public static AuthenticationHandler getInstance(int version) {
		return HANDLERS[version-1];
	}
	

	/**
	 * Only H002 selects X001; every other protocol version gets X002.
	 */
	public static AuthenticationHandler getInstance(ProtocolVersion version) {
		if(version.equals(ProtocolVersion.H002)) {
			return X001;
		}
		return X002;
	}

	
	/**
	 * Wraps the library key holder in a JCA KeyPair and delegates, so only the KeyPair overload
	 * carries the certificate logic.
	 */
	public final X509Certificate createSelfSignedCertificate(RSAPrivateKey privKey, X500Principal dn) throws GeneralSecurityException {
		KeyPair p = new KeyPair(privKey.getPublicKey(), privKey.getPrivateKey());
		return createSelfSignedCertificate(p, dn);
	}

	public X509Certificate createSelfSignedCertificate(KeyPair keys, X500Principal dn) throws GeneralSecurityException {
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		// Validity starts one day before now and ends five years after that start, so a
		// certificate made now expires one day short of five years from now.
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
		// Issuer and subject are the same dn, and the generator signs with the pair's own private
		// key, which makes the certificate self-signed.
		certGen.setSubjectDN(dn);
		certGen.setPublicKey(key);
		certGen.setSignatureAlgorithm("SHA256withRSA");
		certGen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(key));
		certGen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(key));
		// Marked critical and limited to digitalSignature; the encryption and signature handlers
		// set other usage bits.
		certGen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
		return certGen.generate(keys.getPrivate());
	}

	public abstract AuthenticationVersion getVersion();

	/**
	 * Each subclass delegates to the public-key class of its own version.
	 */
	public abstract byte[] getHash(RSAPublicKey key);
	
	public abstract AuthenticationPubKeyDigest createPubKeyDigest(byte[] digest);


	private static class X001AuthenticationHandler extends AuthenticationHandler {
		X001AuthenticationHandler() {
			super(1);
		}

		@Override
		public AuthenticationVersion getVersion() {
			return AuthenticationVersion.X001;
		}

		@Override
		public byte[] getHash(RSAPublicKey key) {
			return X001PublicKey.getHash(key);
		}

		@Override
		public AuthenticationPubKeyDigest createPubKeyDigest(byte[] digest) {
			// X001 pairs with the SHA-1 algorithm URI, while X002 uses the SHA-256 URI.
			return new AuthenticationPubKeyDigest(digest, "http://www.w3.org/2000/09/xmldsig#sha1", AuthenticationVersion.X001);
		}
	}

	private static class X002AuthenticationHandler extends AuthenticationHandler {
		X002AuthenticationHandler() {
			super(2);
		}

		@Override
		public AuthenticationVersion getVersion() {
			return AuthenticationVersion.X002;
		}

		@Override
		public byte[] getHash(RSAPublicKey key) {
			return X002PublicKey.getHash(key);
		}

		@Override
		public AuthenticationPubKeyDigest createPubKeyDigest(byte[] digest) {
			return new AuthenticationPubKeyDigest(digest, "http://www.w3.org/2001/04/xmlenc#sha256", AuthenticationVersion.X002);
		}
	}

}
