/*
 * Checks the key classes against the JDK's own hashing and signing. It covers public key hashes,
 * wrapping the E001 and E002 transaction keys, X001, X002, A005 and A006 signatures checked by
 * java.security.Signature, and A004 signing with its fixed-width INI letter. The keys are created
 * once: 2048 bits for most tests and 1024 bits for A004. DATA avoids the characters the _BCS
 * digests skip, so those digests equal plain hashing of the same bytes.
 */
package de.garvovio.zkasecurity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.garvovio.security.jce.BcsSignature;
import de.garvovio.security.jce.RIPEMD160_BCS;
import de.garvovio.security.jce.SHA256_BCS;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyTest {

	static RSAPrivateKey key2048, key1024;
	/** Order data without CR, LF or Ctrl-Z, which the _BCS digests skip. */
	static final byte[] DATA = "order data for signing, 2024-01-01".getBytes(StandardCharsets.US_ASCII);

	@BeforeClass
	public static void createKeys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		key2048 = new RSAPrivateKey(g.generateKeyPair());
		g.initialize(1024);
		key1024 = new RSAPrivateKey(g.generateKeyPair());
	}

	/**
	 * The hash input is the exponent and the modulus as lowercase hex without leading zeros,
	 * separated by one space. The assertion requires the exponent 65537, which is hex 10001.
	 */
	private static byte[] expectedDigest(String algorithm, RSAPublicKey key) throws Exception {
		String s = String.format("%x %x", key.getPublicExponent(), key.getModulus());
		assertTrue(s.startsWith("10001 "));
		return MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	public void keyDigests() throws Exception {
		RSAPublicKey pub = key2048.getPublicKey();
		assertArrayEquals(expectedDigest("SHA-1", pub), E001PublicKey.getHash(pub));
		assertArrayEquals(expectedDigest("SHA-1", pub), X001PublicKey.getHash(pub));
		assertArrayEquals(expectedDigest("SHA-256", pub), E002PublicKey.getHash(pub));
		assertArrayEquals(expectedDigest("SHA-256", pub), X002PublicKey.getHash(pub));
		assertArrayEquals(expectedDigest("SHA-256", pub), A005PublicKey.getHash(pub));
		assertArrayEquals(expectedDigest("SHA-256", pub), A006PublicKey.getHash(pub));
	}

	@Test
	public void transactionKeyRoundTrip() {
		byte[] k1 = E001PublicKey.createSecretKey().getEncoded();
		byte[] k2 = E002PublicKey.createSecretKey().getEncoded();
		// Both transaction keys are 16 bytes, i.e. 128-bit keys.
		assertEquals(16, k1.length);
		assertEquals(16, k2.length);
		byte[] enc = E001PublicKey.encrypt(key2048.getPublicKey(), k1);
		// The wrapped key is as long as the 2048-bit modulus, 256 bytes.
		assertEquals(256, enc.length);
		assertArrayEquals(k1, E001PrivateKey.decrypt(key2048, enc));
		assertArrayEquals(k2, E002PrivateKey.decrypt(key2048, E002PublicKey.encrypt(key2048.getPublicKey(), k2)));
	}

	@Test
	public void orderSignaturesVerifyWithTheJdk() throws Exception {
		// A005 signs a precomputed digest, while the JDK verifier hashes DATA itself. Verification
		// therefore also shows that SHA256_BCS equals plain SHA-256 on this input.
		byte[] digest = new SHA256_BCS().getMessageDigest().digest(DATA);
		Signature jdk = Signature.getInstance("SHA256withRSA");
		jdk.initVerify(key2048.getPublicKey());
		jdk.update(DATA);
		assertTrue(jdk.verify(A005PrivateKey.sign(key2048, digest)));

		jdk = Signature.getInstance("RSASSA-PSS");
		// PSS parameters: SHA-256, MGF1 with SHA-256, a 32-byte salt and trailer field 1; A006
		// signatures must verify under exactly these.
		jdk.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		jdk.initVerify(key2048.getPublicKey());
		jdk.update(DATA);
		assertTrue(jdk.verify(A006PrivateKey.sign(key2048, digest)));
	}

	@Test
	public void authenticationSignaturesVerifyWithTheJdk() throws Exception {
		Signature jdk = Signature.getInstance("SHA256withRSA");
		jdk.initVerify(key2048.getPublicKey());
		jdk.update(DATA);
		// X002 and X001 sign plain JDK digests; no _BCS filtering is involved.
		assertTrue(jdk.verify(X002PrivateKey.sign(key2048, MessageDigest.getInstance("SHA-256").digest(DATA))));
		jdk = Signature.getInstance("SHA1withRSA");
		jdk.initVerify(key2048.getPublicKey());
		jdk.update(DATA);
		assertTrue(jdk.verify(X001PrivateKey.sign(key2048, MessageDigest.getInstance("SHA-1").digest(DATA))));
	}

	@Test
	public void a004SignatureAndIni() throws Exception {
		byte[] digest = new RIPEMD160_BCS().getMessageDigest().digest(DATA);
		byte[] signature = A004PrivateKey.sign(key1024, digest);
		// A 1024-bit key gives a 128-byte signature.
		assertEquals(128, signature.length);
		assertTrue(BcsSignature.verify(signature, key1024.getPublicKey(), null, digest));

		// The INI letter has 768 characters: 4 + 256 hex exponent + 4-digit key length + 256 hex
		// modulus + 236 blanks + 12 for user ID and version = 768. The substring checks below walk
		// through these fields in order.
		String ini = new String(new A004PublicKey("USER0001X", key1024.getPublicKey()).getINI(), StandardCharsets.US_ASCII);
		assertEquals(768, ini.length());
		assertEquals("0017", ini.substring(0, 4));
		assertEquals(key1024.getPublicKey().getPublicExponent(), new BigInteger(ini.substring(4, 260), 16));
		assertEquals("1024", ini.substring(260, 264));
		assertEquals(key1024.getPublicKey().getModulus(), new BigInteger(ini.substring(264, 520), 16));
		assertEquals("", ini.substring(520, 756).trim());
		assertEquals("USER0001A004", ini.substring(756));
	}
}
