/*
 * Implements a raw RSA signature engine for the Signature framework: initialising with a key picks
 * the format by modulus size, above 768 bits an A004 DSI over the RIPEMD160_BCS digest, otherwise
 * an A003 DSI over the DFP_BCS digest. Signing digests the fed data, builds the DSI and encrypts
 * it without padding; verifying decrypts, parses the DSI and compares its hash. Precomputed hashes
 * can replace the digest via engineSetParameter, which must follow the init call because init
 * installs a fresh digest. The static verify methods run the same check without an engine.
 */
package de.garvovio.security.jce;

import de.garvovio.crypto.BCRSANopaddingCipher;
import de.garvovio.util.HexTool;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.DataLengthException;

/**
 * RSA signature without padding, building an A003 or A004 DSI
 * depending on the key size
 */
public class BcsSignature extends SignatureSpi {

	/**
	 * Set by each engineSign, but embedded in the DSI only for A003.
	 */
	private Date timestamp;

	private BcsHashValues hashes = null;

	/**
	 * The DSI built by the last sign or parsed by the last verify.
	 */
	private BcsParameterSpec parameter = null;

	private MessageDigest md = null;

	private RSAPrivateKey privateKey = null;

	private RSAPublicKey publicKey = null;

	private boolean useA004 = false;

	@Override
	public Object engineGetParameter(String param) {
		// Any name other than "timestamp" returns the last DSI parameter, which is null before the
		// first sign or verify.
		if (param.equals("timestamp"))
			return timestamp;
		else
			return parameter;
	}

	@Override
	public void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (!(privateKey instanceof RSAPrivateKey)) {
			throw new InvalidKeyException("the given private key must be a RSA private key!");
		}
		this.privateKey = (RSAPrivateKey) privateKey;
		// As in verifying, a modulus above 768 bits selects A004.
		if (this.privateKey.getModulus().bitLength() > 768) {
			md = new RIPEMD160_BCS().getMessageDigest();
			useA004 = true;
		} else {
			md = new DFP_BCS().getMessageDigest();
			useA004 = false;
		}
	}

	@Override
	public void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		if (!(publicKey instanceof RSAPublicKey)) {
			throw new InvalidKeyException("the given public key must be a RSA public key!");
		}
		this.publicKey = (RSAPublicKey) publicKey;
		if (this.publicKey.getModulus().bitLength() > 768) {
			md = new RIPEMD160_BCS().getMessageDigest();
			useA004 = true;
		} else {
			md = new DFP_BCS().getMessageDigest();
			useA004 = false;
		}
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec param) throws InvalidAlgorithmParameterException {
		if (param instanceof BcsHashValues) {
			hashes = (BcsHashValues) param;
			// Clearing the digest is what makes engineVerify use these hashes; a later
			// engineInitVerify installs a digest again and they are ignored.
			md = null;
		} else {
			throw new InvalidAlgorithmParameterException(
					"only instances of BcsSignature.BcsHashValues are allowed!");
		}
	}

	@Override
	protected void engineSetParameter(String param, Object value) {
		throw new InvalidParameterException("No parameters");
	}

	@Override
	public byte[] engineSign() throws SignatureException {
		// digest() also resets the digest, so new updates start the next message.
		byte[] hash = md.digest();
		timestamp = new Date();
		// appRandom, the SignatureSpi field, is null unless a random was passed at initialisation;
		// A004Parameter then makes its own.
		if (useA004)
			parameter = new A004Parameter(hash, appRandom);
		else
			parameter = new A003Parameter(hash, timestamp);
		try {
			BCRSANopaddingCipher rsa = new BCRSANopaddingCipher();
			rsa.init(Cipher.ENCRYPT_MODE, privateKey);
			return Provider.scale(rsa.doFinal(parameter.getDsi()), 128);
		} catch (GeneralSecurityException security) {
			SignatureException s = new SignatureException("error during RSA");
			s.initCause(security);
			throw s;
		}
	}

	@Override
	public void engineUpdate(byte b) {
		md.update(b);
	}

	@Override
	public void engineUpdate(byte[] b, int off, int len) {
		md.update(b, off, len);
	}

	@Override
	public boolean engineVerify(byte[] sigBytes) throws SignatureException {
		// Data fed through update is used whenever a digest exists; the supplied hashes are used
		// only after engineSetParameter cleared it, picked by the init key's format.
		byte[] hash = null;
		if (md != null)
			hash = md.digest();
		else
			if (useA004)
				hash = hashes.getA004();
			else
				hash = hashes.getA003();
		byte[] dsi = null;
		try {
			BCRSANopaddingCipher rsa = new BCRSANopaddingCipher();
			rsa.init(Cipher.DECRYPT_MODE, publicKey);
			if (useA004) {
				dsi = rsa.doFinal(sigBytes);
			} else {
				/*
				 * the signature may be longer than the modulus, so only
				 * its trailing modulus-sized part is decrypted
				 */
				int bytes = (publicKey.getModulus().bitLength() + 7) / 8;
				// Example: a 768-bit modulus is 96 bytes, so a 128-byte signature decrypts its
				// bytes 32 to 127. A shorter signature is refused.
				if (sigBytes.length < bytes)
					throw new SignatureException("signature shorter than the modulus");
				dsi = rsa.doFinal(sigBytes, sigBytes.length - bytes, bytes);
			}
		} catch (GeneralSecurityException security) {
			SignatureException s = new SignatureException("error during RSA");
			s.initCause(security);
			throw s;
		}
		// Parsing throws SignatureException for a malformed DSI, so a wrong key or signature can
		// end in an exception rather than false.
		if (useA004)
			parameter = new A004Parameter(dsi);
		else
			parameter = new A003Parameter(dsi);
		return Arrays.equals(hash, parameter.getHash());
	}

	public static boolean verify(byte[] signature, RSAPublicKey key, byte[] a003Hash, byte[] a004Hash) throws SignatureException {
		try {
			BCRSANopaddingCipher rsa = new BCRSANopaddingCipher();
			rsa.init(Cipher.DECRYPT_MODE, key);
			// Here A004 is chosen only for a modulus of exactly 1024 bits, not by the above-768
			// rule of the init methods; a 1536-bit key, e.g., takes the A003 path.
			boolean isA004 = (key.getModulus().bitLength() == 1024);
			byte[] dsi;
			byte[] h;
			if (isA004) {
				dsi = rsa.doFinal(signature);
				h = new A004Parameter(dsi).getHash();
				return Arrays.equals(h, a004Hash);
			} else {
				int bytes = (key.getModulus().bitLength() + 7) / 8;
				dsi = rsa.doFinal(signature, signature.length - bytes, bytes);
				h = new A003Parameter(dsi).getHash();
				return Arrays.equals(h, a003Hash);
			}
		} catch (SignatureException se) {
			// Caught before GeneralSecurityException, its supertype, so the parser's own exception
			// is rethrown as is instead of being wrapped.
			throw se;
		} catch (ArrayIndexOutOfBoundsException e) {
			// An index error, for instance from A004Parameter reading byte 127 of a shorter DSI,
			// becomes a SignatureException.
			SignatureException se = new SignatureException();
			se.initCause(e);
			throw se;
		} catch (GeneralSecurityException gse) {
			SignatureException se = new SignatureException();
			se.initCause(gse);
			throw se;
		}
	}

	/**
	 * Same check as verify, but returns the decrypted DSI on success and reports a mismatch as a
	 * SignatureException carrying the DSI and expected hash in hex.
	 */
	public static byte[] verify2(byte[] signature, RSAPublicKey key, byte[] a003Hash, byte[] a004Hash) throws SignatureException {
		try {
			BCRSANopaddingCipher rsa = new BCRSANopaddingCipher();
			rsa.init(Cipher.DECRYPT_MODE, key);
			boolean isA004 = (key.getModulus().bitLength() == 1024);
			byte[] dsi;
			byte[] h;
			if (isA004) {
				dsi = rsa.doFinal(signature);
				h = new A004Parameter(dsi).getHash();
				if (Arrays.equals(h, a004Hash)) {
					return dsi;
				} else {
					throw new SignatureException("DSI=" + HexTool.toHex(dsi) + "\nripemd=" + HexTool.toHex(a004Hash));
				}
			} else {
				int bytes = (key.getModulus().bitLength() + 7) / 8;
				dsi = rsa.doFinal(signature, signature.length - bytes, bytes);
				h = new A003Parameter(dsi).getHash();
				if (Arrays.equals(h, a003Hash)) {
					return dsi;
				} else {
					throw new SignatureException("DSI=" + HexTool.toHex(dsi) + "\ndfp=" + HexTool.toHex(a003Hash));
				}
			}
		} catch (DataLengthException dle) {
			// DataLengthException is unchecked, so it needs its own handler to become a
			// SignatureException.
			SignatureException se = new SignatureException(dle.toString());
			se.initCause(dle);
			throw se;
		} catch (SignatureException se) {
			throw se;
		} catch (GeneralSecurityException gse) {
			SignatureException se = new SignatureException(gse.toString());
			se.initCause(gse);
			throw se;
		}
	}

	public interface BcsParameterSpec extends AlgorithmParameterSpec {

		/**
		 * returns the DSI used by RSA in signing and verifying
		 * 
		 * @return the DSI
		 */
		public byte[] getDsi();

		/**
		 * returns the hash value contained in the DSI
		 * 
		 * @return the hash part of the DSI
		 */
		public byte[] getHash();
	}

	/**
	 * 32-byte DSI: bytes 0 to 15 hold the first 16 hash bytes, bytes 16 to 31 the timestamp as
	 * "yyyyMMdd HHmmss ", exactly 16 characters (8 + 1 + 6 + 1).
	 */
	public static class A003Parameter implements BcsParameterSpec {

		private final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HHmmss ");

		private Date timestamp = null;

		private byte[] dsi;

		private byte[] hash;

		public A003Parameter(byte[] hash, Date timestamp) {
			this.hash = hash;
			if (timestamp == null) {
				timestamp = new Date();
			}
			this.timestamp = timestamp;
			dsi = new byte[32];
			// The hash needs at least 16 bytes; only those go into the DSI, while getHash returns
			// the full array given.
			System.arraycopy(hash, 0, dsi, 0, 16);
			System.arraycopy(df.format(timestamp).getBytes(), 0, dsi, 16, 16);
		}

		/**
		 * Parses the last 32 bytes of a decrypted block: a 96-byte block, e.g., gives the hash
		 * from bytes 64 to 79 and the timestamp from bytes 80 to 95.
		 */
		public A003Parameter(byte[] dsi) throws SignatureException {
			this.dsi = dsi;
			hash = new byte[16];
			if (dsi.length < 32) {
				// Only the local is reassigned, so getDsi still returns the array as passed in.
				dsi = Provider.scale(dsi, 32);
			}
			System.arraycopy(dsi, dsi.length - 32, hash, 0, 16);
			try {
				timestamp = df.parse(new String(dsi, dsi.length - 16, 16));
			} catch (ParseException parse) {
				SignatureException e = new SignatureException("a003 dsi has invalid timestamp");
				e.initCause(parse);
				throw e;
			}
		}

		@Override
		public byte[] getDsi() {
			return dsi;
		}

		@Override
		public byte[] getHash() {
			return hash;
		}

		public Date getTimestamp() {
			return timestamp;
		}

	}

	/**
	 * 128-byte DSI: byte 0 is 0x60, bytes 1 to 97 zero, byte 98 is 0x01, bytes 99 to 106 random,
	 * bytes 107 to 126 the 20-byte hash and byte 127 is 0xbc; 1 + 97 + 1 + 8 + 20 + 1 = 128.
	 */
	public static class A004Parameter implements BcsParameterSpec {

		private byte[] dsi;

		private byte[] hash;

		public A004Parameter(byte[] hash, SecureRandom random) {
			dsi = new byte[128];
			dsi[0] = 0x60;
			for (int i = 1; i <= 97; i++) {
				dsi[i] = 0x00;
			}
			dsi[98] = 0x01;
			byte[] rnd = new byte[8];
			if (random == null) {
				try {
					random = SecureRandom.getInstance("SHA1PRNG");
					random.setSeed(System.currentTimeMillis());
				} catch (NoSuchAlgorithmException noAlg) {
					throw new RuntimeException("Should always be there", noAlg);
				}
			}
			random.nextBytes(rnd);
			System.arraycopy(rnd, 0, dsi, 99, 8);
			System.arraycopy(hash, 0, dsi, 107, 20);
			dsi[127] = (byte) 0xbc;
			this.hash = hash;
		}

		/**
		 * Checks the fixed bytes of that layout and takes the hash from bytes 107 to 126; the
		 * random bytes are not checked, and a DSI shorter than 128 bytes fails with an index
		 * error.
		 */
		public A004Parameter(byte[] dsi) throws SignatureException {
			this.dsi = dsi;
			if (dsi[0] != 0x60) {
				throw new SignatureException("a004 dsi does not start with 0x60");
			}
			if ((dsi[127] & 0xff) != 0xbc) {
				throw new SignatureException("a004 dsi does not end with 0xbc");
			}
			for (int i = 1; i < 98; i++) {
				if (dsi[i] != 0x00) {
					throw new SignatureException("a004 dsi paddingfield does not has 0 bits");
				}
			}
			if (dsi[98] != 0x01) {
				throw new SignatureException("a004 dsi paddingfield does not end with 1 bit");
			}
			hash = new byte[20];
			System.arraycopy(dsi, 107, hash, 0, 20);
		}

		@Override
		public byte[] getDsi() {
			return dsi;
		}

		@Override
		public byte[] getHash() {
			return hash;
		}

	}

	/**
	 * Holds precomputed hashes for both formats, so one object serves either key size;
	 * engineVerify takes the one matching the init key.
	 */
	public static class BcsHashValues implements AlgorithmParameterSpec {

		private byte[] a003Hash;

		private byte[] a004Hash;

		public BcsHashValues(byte[] a003Hash, byte[] a004Hash) {
			this.a003Hash = a003Hash;
			this.a004Hash = a004Hash;
		}

		public byte[] getA003() {
			return a003Hash;
		}

		public byte[] getA004() {
			return a004Hash;
		}

	}

}
