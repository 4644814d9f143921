/*
 * Reports that a key digest or key version received does not match the one expected, and offers
 * the checks that throw it. compareDigests demands exact equality, while lazyCompareDigests
 * accepts the expected digest as a prefix of the found digest or of a SHA-256 hash over the
 * certificates in the X509 data. The exception keeps both versions and digests so callers and
 * getMessage can show them.
 */
package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.signature.X509Data;
import de.garvovio.util.HexTool;
import de.garvovio.util.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

public class DifferingKeyDigestException extends IOException {
	
	private static final long serialVersionUID = 1L;

	private final byte[] expected;
	private final byte[] found;
	
	private final String foundKeyVersion;
	private final String expectedKeyVersion;
	
	
	private DifferingKeyDigestException(String expectedKeyVersion, byte[] expected, String foundKeyVersion, byte[] found) {
		this.expectedKeyVersion = expectedKeyVersion;
		this.expected = expected;
		this.foundKeyVersion = foundKeyVersion;
		this.found = found;
	}
	
	public byte[] getExpected() {
		return expected;
	}
	
	public byte[] getFound() {
		return found;
	}
	
	public String getExpectedKeyVersion() {
		return expectedKeyVersion;
	}
	
	public String getFoundKeyVersion() {
		return foundKeyVersion;
	}
	
	/**
	 * Compares the digests provided. If they don't match a
	 * DifferingKeyDigestException is thrown.
	 * 
	 * @param expectedKeyVersion
	 * @param expected
	 * @param foundKeyVersion
	 * @param found
	 * @throws DifferingKeyDigestException
	 *             if key version or digest don't match
	 */
	public static void compareDigests(String expectedKeyVersion, byte[] expected, String foundKeyVersion, byte[] found) throws DifferingKeyDigestException {
		// Exact byte comparison; a null expectedKeyVersion throws NullPointerException before any
		// digest is checked.
		if (!expectedKeyVersion.equals(foundKeyVersion) || !Arrays.equals(found, expected))
			throw new DifferingKeyDigestException(expectedKeyVersion, expected, foundKeyVersion, found);
	}
	
	public static void lazyCompareDigests(String expectedKeyVersion, byte[] expected, String foundKeyVersion, byte[] found, X509Data x509Data) throws DifferingKeyDigestException {
		// With no expected digest there is nothing to check, so any key passes.
		if (expected == null)
			return;		
		// Versions must still match exactly; only the digest test is relaxed, first against found
		// and then against the certificate hash.
		if (!expectedKeyVersion.equals(foundKeyVersion) || !(lazyEquals(expected, found) || lazyEquals(expected, getHashFromCert(x509Data))))
			throw new DifferingKeyDigestException(expectedKeyVersion, expected, foundKeyVersion, found);
	}
	
	
	
	@Override
	public String getMessage() {
		// Both digests are shown in hex so the mismatch can be read in logs.
		return "Wrong digest found for key "+expectedKeyVersion+ " expected "+HexTool.toHex(expected)+" found "+foundKeyVersion+":"+HexTool.toHex(found);
	}
	
	/**
	 * True when expected is a prefix of found, e.g. {1,2} against {1,2,3}; an empty expected
	 * matches any non-null found, and a longer expected never matches.
	 */
	private static boolean lazyEquals(byte[] expected, byte[] found) {
		if (found == null)
			return false;
		
		if (expected.length > found.length)
			return false;
		for (int i = 0; i < expected.length; i++) {
			if (expected[i] != found[i])
				return false;
		}
		return true;
	}
	
	private static byte[] getHashFromCert(X509Data data) {
		if (data == null)
			return null;
		try {
			List<X509Data.Choice> list = data.getChoices();
			// The values of all certificate elements are concatenated in list order before
			// hashing.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			if (list != null) {
				for (X509Data.Choice choice : list) {
					Base64Element b = choice.getX509Certificate();
					if (b != null)
						bout.write(b.getValue());
				}
			}
			// No certificates means no hash, and lazyEquals then returns false for it.
			if (bout.size() == 0)
				return null;
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return digest.digest(bout.toByteArray());
		} catch (Exception e) {
			SystemUtils.throwRuntimeException(e);
			// Will never occur
			return null;
		}
	}
	
}
