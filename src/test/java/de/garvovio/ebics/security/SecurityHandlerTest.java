/*
 * Sends content through the E001 and E002 encryption handlers the way a sender and a receiver
 * would. The content is encrypted with a fresh secret, the secret is RSA-encrypted, then decrypted
 * with the private-key class for that version, rebuilt, and used to decrypt the stream. The second
 * test checks that the authentication, encryption and signature certificates made from the same
 * key are self-signed and carry a critical KeyUsage extension with the expected bits.
 */
package de.garvovio.ebics.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.garvovio.zkasecurity.E001PrivateKey;
import de.garvovio.zkasecurity.E002PrivateKey;
import de.garvovio.zkasecurity.RSAPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityHandlerTest {

	static RSAPrivateKey key;

	@BeforeClass
	public static void createKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		key = new RSAPrivateKey(g.generateKeyPair());
	}

	private static void roundTrip(EncryptionHandler handler) throws Exception {
		// The lengths cover empty input, values just around 8 and 16 bytes, and one large input;
		// each must produce exactly computeEncryptedSize(len) bytes.
		for (int len : new int[] { 0, 1, 7, 8, 15, 16, 17, 100000 }) {
			byte[] data = new byte[len];
			// The pattern i*7 keeps the data from being all zeros, so a wrong decryption cannot
			// pass by accident.
			for (int i = 0; i < len; i++) data[i] = (byte) (i * 7);
			SecretKey secret = handler.createSecretKey();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			OutputStream os = handler.encryptContent(secret, bos);
			os.write(data);
			// The size is measured only after close, once the stream has finished writing.
			os.close();
			assertEquals(handler.computeEncryptedSize(len), bos.size());

			// the receiver gets the transaction key RSA-encrypted
			byte[] transactionKey = handler.encrypt(key.getPublicKey(), secret);
			// Each handler version has its own private-key decrypt class, so the RSA step must
			// match the handler.
			byte[] plain = handler == EncryptionHandler.E001 ? E001PrivateKey.decrypt(key, transactionKey) : E002PrivateKey.decrypt(key, transactionKey);
			InputStream in = handler.decryptContent(handler.getDecoded(plain), new ByteArrayInputStream(bos.toByteArray()));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1000];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			assertArrayEquals(data, out.toByteArray());
		}
	}

	@Test
	public void e001ContentRoundTrip() throws Exception {
		roundTrip(EncryptionHandler.E001);
	}

	@Test
	public void e002ContentRoundTrip() throws Exception {
		roundTrip(EncryptionHandler.E002);
	}

	@Test
	public void selfSignedCertificatesCarryTheirKeyUsage() throws Exception {
		X500Principal dn = new X500Principal("CN=Test User, O=Test");
		X509Certificate auth = AuthenticationHandler.X002.createSelfSignedCertificate(key, dn);
		X509Certificate encr = EncryptionHandler.E002.createSelfSignedCertificate(key, dn);
		X509Certificate sig = SignatureHandler.A005.createSigSelfSignedCertificate(key, dn);
		// One row per certificate; the columns are the first five KeyUsage bits in X.509 order:
		// digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment, keyAgreement.
		boolean[][] expected = {
				{ true, false, false, false, false }, // digitalSignature
				{ false, false, true, false, true }, // keyEncipherment, keyAgreement
				{ false, true, false, false, false } }; // nonRepudiation
		X509Certificate[] certs = { auth, encr, sig };
		for (int c = 0; c < certs.length; c++) {
			// Verifying with the same key that created the certificate shows it is self-signed.
			certs[c].verify(key.getPublicKey());
			assertEquals(dn, certs[c].getSubjectX500Principal());
			assertTrue(certs[c].getCriticalExtensionOIDs().contains("2.5.29.15"));
			for (int i = 0; i < 5; i++)
				assertEquals(expected[c][i], certs[c].getKeyUsage()[i]);
		}
	}
}
