/*
 * Stand-in for a real EBICS bank server, for the tests and the example only (not part of the
 * library). The bank's own cryptography, done with the JDK wherever the JDK can, so that it checks
 * the library rather than repeating it.
 */
package de.garvovio.stub;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.SignatureContentHandler;
import de.garvovio.security.jce.BcsSignature;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.xml.sax.Attributes;

final class StubCrypto {

	private StubCrypto() {
	}

	/**
	 * Collects the canonical form of the elements with authenticate="true" (or of ds:SignedInfo)
	 * while a document is parsed, instead of digesting it.
	 */
	static final class Canonical extends SignatureContentHandler {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private final boolean signedInfo;

		Canonical(boolean signedInfo) {
			this.signedInfo = signedInfo;
			w = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
		}

		@Override
		protected boolean startDigest(String namespaceURI, String localName, String qName, Attributes atts) {
			if (signedInfo)
				return EbicsAttributes.SIGNATURE_NS.equals(namespaceURI) && localName.equals("SignedInfo");
			return "true".equals(atts.getValue("authenticate"));
		}

		/** Complete after the end of the document */
		byte[] bytes() {
			return bytes.toByteArray();
		}
	}

	static KeyPair rsaKeys(int bits) throws GeneralSecurityException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(bits);
		return kpg.generateKeyPair();
	}

	/** SHA-1 for X001, SHA-256 for X002 (and for the E002/A005/A006 key digests) */
	static byte[] hash(boolean sha1, byte[] data) throws GeneralSecurityException {
		return MessageDigest.getInstance(sha1 ? "SHA-1" : "SHA-256").digest(data);
	}

	/** The EBICS public key digest: hash of "exponent modulus" in lower-case hex */
	static byte[] keyDigest(boolean sha1, RSAPublicKey key) throws GeneralSecurityException {
		String s = key.getPublicExponent().toString(16) + " " + key.getModulus().toString(16);
		return hash(sha1, s.getBytes(StandardCharsets.US_ASCII));
	}

	/** X001 (SHA1withRSA) or X002 (SHA256withRSA) over the canonical SignedInfo */
	static boolean verifyAuthentication(int authVersion, RSAPublicKey key, byte[] signedInfo, byte[] value) {
		try {
			Signature s = Signature.getInstance(authVersion == 1 ? "SHA1withRSA" : "SHA256withRSA");
			s.initVerify(key);
			s.update(signedInfo);
			return s.verify(value);
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	static byte[] signAuthentication(int authVersion, PrivateKey key, byte[] signedInfo) throws GeneralSecurityException {
		Signature s = Signature.getInstance(authVersion == 1 ? "SHA1withRSA" : "SHA256withRSA");
		s.initSign(key);
		s.update(signedInfo);
		return s.sign();
	}

	/** The order data as order signatures cover it: without CR, LF and Ctrl-Z */
	static byte[] signedContent(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		for (byte b : data)
			if (b != 0x0a && b != 0x0d && b != 0x1a)
				bos.write(b);
		return bos.toByteArray();
	}

	/**
	 * A005 (PKCS#1 v1.5, SHA-256), A006 (RSASSA-PSS, SHA-256, MGF1-SHA-256, 32-byte salt) with the
	 * JDK; A004 (ISO 9796-2 style DSI over RIPEMD-160) through the library's BcsSignature.
	 */
	static boolean verifyOrderSignature(int sigVersion, RSAPublicKey key, byte[] data, byte[] value) {
		byte[] content = signedContent(data);
		try {
			if (sigVersion == 4) {
				RIPEMD160Digest md = new RIPEMD160Digest();
				md.update(content, 0, content.length);
				byte[] h = new byte[20];
				md.doFinal(h, 0);
				return BcsSignature.verify(value, key, null, h);
			}
			Signature s;
			if (sigVersion == 6) {
				s = Signature.getInstance("RSASSA-PSS");
				s.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
			} else {
				s = Signature.getInstance("SHA256withRSA");
			}
			s.initVerify(key);
			s.update(content);
			return s.verify(value);
		} catch (GeneralSecurityException | RuntimeException e) {
			// BcsSignature's RSA refuses a value not below the modulus with a RuntimeException
			return false;
		}
	}

	/** The transaction key, RSA with PKCS#1 v1.5 padding */
	static byte[] rsaEncrypt(RSAPublicKey key, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, key);
		return c.doFinal(data);
	}

	static byte[] rsaDecrypt(PrivateKey key, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, key);
		return c.doFinal(data);
	}

	/**
	 * E002: AES-128-CBC, E001: two-key Triple-DES CBC; both with a zero IV and ANSI X9.23 padding
	 * (last byte counts the pad bytes).
	 */
	static byte[] encrypt(int encrVersion, byte[] key, byte[] plain) throws GeneralSecurityException {
		int block = encrVersion == 1 ? 8 : 16;
		int pad = block - plain.length % block;
		byte[] padded = Arrays.copyOf(plain, plain.length + pad);
		padded[padded.length - 1] = (byte) pad;
		return cipher(encrVersion, Cipher.ENCRYPT_MODE, key).doFinal(padded);
	}

	static byte[] decrypt(int encrVersion, byte[] key, byte[] data) throws GeneralSecurityException {
		byte[] plain = cipher(encrVersion, Cipher.DECRYPT_MODE, key).doFinal(data);
		int pad = plain[plain.length - 1] & 0xff;
		if (pad < 1 || pad > (encrVersion == 1 ? 8 : 16))
			throw new GeneralSecurityException("Bad padding");
		return Arrays.copyOf(plain, plain.length - pad);
	}

	private static Cipher cipher(int encrVersion, int mode, byte[] key) throws GeneralSecurityException {
		Cipher c;
		if (encrVersion == 1) {
			byte[] k = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, k, 16, 8);
			c = Cipher.getInstance("DESede/CBC/NoPadding");
			c.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
		} else {
			c = Cipher.getInstance("AES/CBC/NoPadding");
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		}
		return c;
	}

	/** The A004 key of an INI or PUB in the compact form: exponent and modulus in hex, user, "A004" */
	static RSAPublicKey parseA004(byte[] ini) throws GeneralSecurityException {
		String s = new String(ini, StandardCharsets.US_ASCII);
		if (s.length() != 768 || !s.endsWith("A004"))
			throw new GeneralSecurityException("No A004 key record");
		BigInteger exp = new BigInteger(s.substring(4, 260), 16);
		BigInteger mod = new BigInteger(s.substring(264, 520), 16);
		return (RSAPublicKey) java.security.KeyFactory.getInstance("RSA")
			.generatePublic(new java.security.spec.RSAPublicKeySpec(mod, exp));
	}
}
