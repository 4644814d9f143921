/*
 * Reads a license whose first line is a hex signature and whose remaining bytes are a properties
 * file, verifies those bytes with SHA1withRSA against the key built in the static block, then
 * loads the properties. An optional "expires" property in dd.MM.yyyy form is checked on
 * construction and again by every accessor.
 */
package de.garvovio.license;

import de.garvovio.io.Streams;
import de.garvovio.util.HexTool;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * A simple license file: a hex encoded RSA signature line
 * followed by the signed properties.
 */
public class UnsignedJarLicense {

	static final BigInteger modulus = new BigInteger("140091788165492555277874837521546003860913363273652596940577117015584945609747230941336381053953691509368857284402133196136905389731754867238735290076920624741518907351505118958355805661747375320172901973626023956261877141323644906922957787370202984163177388748303488933698037830287107854582013261093100714389");
	static final BigInteger exponent = new BigInteger("65537");
	private static final RSAPublicKey publicKey;
	static {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = (RSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
		} catch (GeneralSecurityException gse) {
			throw new RuntimeException(gse);
		}
	}
	private final Properties properties = new Properties();
	private final Date expires;
	
	
	public UnsignedJarLicense(InputStream is) {
		if (is == null) throw new NoLicenseException();
		StringBuilder sb = new StringBuilder();
		try {
			int i;
			while ((i=is.read()) > 0 && i != 10) sb.append((char)i);
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(publicKey);
			byte[] content = Streams.readAll(is);
			is.close();
			signature.update(content);
			if (!signature.verify(HexTool.fromHex(sb.toString())))
				throw new NoLicenseException();
			ByteArrayInputStream bis = new ByteArrayInputStream(content);
			properties.load(bis);
			String date = properties.getProperty("expires");
			if (date != null)
				expires = SDF.parse(date);
			else
				expires = null;
		} catch (Exception e) {
			// Every failure above, including the NoLicenseException for a bad signature, ends up
			// as a fresh NoLicenseException with the original as cause.
			NoLicenseException nle = new NoLicenseException();
			nle.initCause(e);
			throw nle;
		}
		// Expiry is checked outside the try, so an expired license surfaces as
		// LicenseExpiredException, not NoLicenseException.
		checkValid();
	}
	
	
	public String getProperty(String name) {
		checkValid();
		return properties.getProperty(name);
	}
	
	
	public Properties getProperties() {
		checkValid();
		// A copy, so callers cannot change the license's own properties.
		return (Properties)properties.clone();
	}
	
	
	/**
	 * An expires value parses to midnight at the start of that day in the default time zone, so
	 * the license fails from that moment on.
	 */
	public void checkValid() {
		if (expires != null && expires.getTime() < System.currentTimeMillis())
			throw new LicenseExpiredException(expires);
	}
	
	
	public static final SimpleDateFormat SDF =
		new SimpleDateFormat("dd.MM.yyyy");
	
}
