/*
 * Supplies, for each EBICS signature version A003 to A006, the hash of an RSA public key and the
 * message digest used to hash signed content. It also creates self-signed certificates with
 * non-repudiation key usage. Four private subclasses register themselves in HANDLERS as their
 * static fields initialise, indexed by the version minus three. Callers pick a handler through
 * getInstance and then pass data to getDigest, which streams an InputStream through that
 * subclass's MessageDigest.
 */
package de.garvovio.ebics.security;

import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.security.jce.DFP_BCS;
import de.garvovio.security.jce.Provider;
import de.garvovio.security.jce.RIPEMD160_BCS;
import de.garvovio.security.jce.SHA256_BCS;
import de.garvovio.zkasecurity.A005PublicKey;
import de.garvovio.zkasecurity.A006PublicKey;
import de.garvovio.zkasecurity.RSAPrivateKey;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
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

public abstract class SignatureHandler {

	/**
	 * Four slots for versions 3 to 6; it must be declared before the handler fields so it exists
	 * when their constructors store into it.
	 */
	private static final SignatureHandler[] HANDLERS = new SignatureHandler[4];

	public static final SignatureHandler A003 = new A003SignatureHandler();
	
	public static final SignatureHandler A004 = new A004SignatureHandler();

	public static final SignatureHandler A005 = new A005SignatureHandler();
	
	public static final SignatureHandler A006 = new A006SignatureHandler();
	
	private SignatureHandler(int signatureVersion) {
		// The offset of three maps A003 to index 0 and A006 to index 3; versions below 3 or above
		// 6 throw ArrayIndexOutOfBoundsException.
		HANDLERS[signatureVersion-3] = this;
	}
	
	public static SignatureHandler getInstance(SignatureVersion version) {
		return HANDLERS[version.getVersion()-3];
	}

	/**
	 * For example, 5 reads index 2 and returns the A005 handler, while 2 or 7 throws.
	 */
	public static SignatureHandler getInstance(int version) {
		return HANDLERS[version-3];
	}
	

	public abstract byte[] getHash(RSAPublicKey key);
	
	public final byte[] getDigest(InputStream is) throws IOException {
		MessageDigest md = getMessageDigest();
		// Reads in 4096-byte chunks; the loop ends when read returns -1 at end of stream, and also
		// if it returns 0.
		byte[] buffer = new byte[4096];
		int i;
		while((i = is.read(buffer))>0) {
			md.update(buffer, 0, i);
		}
		// The stream is closed here, so the caller hands it over and must not read from it
		// afterwards.
		is.close();
		return md.digest();
	}

	/**
	 * getDigest calls this once per call, then feeds the returned digest and finishes it.
	 */
	public abstract MessageDigest getMessageDigest();
	
	public final X509Certificate createSigSelfSignedCertificate(RSAPrivateKey privKey, X500Principal dn) throws GeneralSecurityException {
		KeyPair p = new KeyPair(privKey.getPublicKey(), privKey.getPrivateKey());
		return createSigSelfSignedCertificate(p, dn);
	}

	/**
	 * Uses the same validity window as the other handlers, one day back and five years forward;
	 * the critical key usage is nonRepudiation only.
	 */
	public X509Certificate createSigSelfSignedCertificate(KeyPair keys, X500Principal dn) throws GeneralSecurityException {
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
		certGen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
		return certGen.generate(keys.getPrivate());
	}


	private static class A003SignatureHandler extends SignatureHandler {
		A003SignatureHandler() {
			super(3);
		}

		@Override
		public byte[] getHash(RSAPublicKey key) {
			// A003 and A004 both take the key hash from Provider and differ only in the content
			// digest.
			return Provider.getHash(key);
		}

		@Override
		public MessageDigest getMessageDigest() {
			return new DFP_BCS().getMessageDigest();
		}
	}

	private static class A004SignatureHandler extends SignatureHandler {
		A004SignatureHandler() {
			super(4);
		}

		@Override
		public byte[] getHash(RSAPublicKey key) {
			return Provider.getHash(key);
		}

		@Override
		public MessageDigest getMessageDigest() {
			return new RIPEMD160_BCS().getMessageDigest();
		}

	}
	
	private static class A005SignatureHandler extends SignatureHandler {
		A005SignatureHandler() {
			super(5);
		}

		@Override
		public byte[] getHash(RSAPublicKey key) {
			return A005PublicKey.getHash(key);
		}

		@Override
		public MessageDigest getMessageDigest() {
			// A005 and A006 share this content digest and differ only in the public-key class that
			// hashes the key.
			return new SHA256_BCS().getMessageDigest();
		}
	}

	
	private static class A006SignatureHandler extends SignatureHandler {
		A006SignatureHandler() {
			super(6);
		}

		@Override
		public byte[] getHash(RSAPublicKey key) {
			return A006PublicKey.getHash(key);
		}

		@Override
		public MessageDigest getMessageDigest() {
			return new SHA256_BCS().getMessageDigest();
		}
	}

}
