/*
 * Drives the key orders that set up a user against a StubBank started once for the class. INI and
 * HIA hand the user's keys to the bank, and HPB fetches the bank's keys and checks them against
 * digests known beforehand. Requests from users whose keys do not match, or who have not sent keys
 * yet, must fail. Each test uses its own partner and user ids, because all of them share the one
 * bank, whose stored view of a user is read back through getUser. A separate test inspects the TLS
 * settings of sockets made for bank connections.
 */
package de.garvovio.ebics.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.garvovio.ebics.schema.response.AuthenticationFailedException;
import de.garvovio.ebics.schema.response.InvalidUserOrStateException;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.security.AuthenticationHandler;
import de.garvovio.ebics.security.EncryptionHandler;
import de.garvovio.stub.StubBank;
import de.garvovio.stub.StubUser;

import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** INI, HIA and HPB through KeyManagement and EbicsSession against the stand-in bank */
public class KeyManagementTest {

	private static StubBank bank;

	@BeforeClass
	public static void startBank() throws Exception {
		bank = StubBankFixture.startBank();
	}

	@AfterClass
	public static void stopBank() {
		bank.stop();
	}

	/** Bank connections offer TLS 1.3 or 1.2 only, with forward-secret GCM suites */
	@Test
	public void bankConnectionsUseCurrentTls() throws Exception {
		// createSocket() with no arguments gives an unconnected socket, which is enough to read
		// the protocols and suites it would offer.
		try (SSLSocket socket = (SSLSocket) new EbicsSSLSocketFactory(bank.getClientSSLContext().getSocketFactory()).createSocket()) {
			for (String protocol : socket.getEnabledProtocols())
				assertTrue(protocol, protocol.equals("TLSv1.3") || protocol.equals("TLSv1.2"));
			// TLS 1.3 names such as TLS_AES_128_GCM_SHA256 pass too, since they contain _GCM_.
			// Names starting TLS_RSA_ use RSA key transport, which has no forward secrecy.
			for (String suite : socket.getEnabledCipherSuites())
				assertTrue(suite, suite.contains("_GCM_") && !suite.startsWith("TLS_RSA_"));
		}
	}

	@Test
	public void iniAndHiaStoreTheUsersKeys() throws Exception {
		// The bank knows P1/U1 but holds no keys for it until the INI and HIA below.
		EbicsUserImpl user = StubBankFixture.newUser(bank, StubBankFixture.ebicsBank(bank), "P1", "U1", SignatureVersion.A005);
		EbicsSession session = new EbicsSession(user, ProtocolVersion.H004, null);
		KeyManagement km = new KeyManagement(session);
		assertNotNull(km.sendINI(SignatureVersion.A005, user.getSignatureKey(), null));
		assertNotNull(km.sendHIA(user.getEncryptionKey(), null, user.getAuthenticationKey(), null));

		StubUser held = bank.getUser("P1", "U1");
		// A005 is held as 5, and the authentication and encryption versions are both held as 2,
		// matching X002 and E002.
		assertEquals(5, held.getSignatureVersion());
		assertEquals(user.getSignatureKey(), held.getSignatureKey());
		assertEquals(2, held.getAuthenticationVersion());
		assertEquals(user.getAuthenticationKey(), held.getAuthenticationKey());
		assertEquals(2, held.getEncryptionVersion());
		assertEquals(user.getEncryptionKey(), held.getEncryptionKey());
	}

	@Test
	public void hpbAfterIniAndHiaFetchesTheBankKeys() throws Exception {
		// the digests the customer got from the bank on paper
		EbicsBankImpl ebicsBank = new EbicsBankImpl(StubBankFixture.HOST, bank.getURL(),
			EncryptionVersion.E002, EncryptionHandler.E002.getHash(bank.getEncryptionKey()),
			AuthenticationVersion.X002, AuthenticationHandler.X002.getHash(bank.getAuthenticationKey()));
		// The digests given to ebicsBank come from the bank's real keys, so the HPB check below
		// must accept them.
		EbicsSession session = new EbicsSession(
			StubBankFixture.newUser(bank, ebicsBank, "P2", "U2", SignatureVersion.A005), ProtocolVersion.H004, null);
		StubBankFixture.initialise(session);

		// After initialise, getBankEncrKey yields the bank's key, and the accepted keys are then
		// also held by ebicsBank under their versions.
		assertEquals(bank.getEncryptionKey(), session.getBankEncrKey());
		assertEquals(bank.getEncryptionKey(), ebicsBank.getEncrKey(EncryptionVersion.E002));
		assertEquals(bank.getAuthenticationKey(), ebicsBank.getAuthKey(AuthenticationVersion.X002));
	}

	@Test
	public void hpbWithDifferingKnownDigestFails() throws Exception {
		// Only the encryption digest comes from an unrelated fresh key. The authentication digest
		// matches, so the failure can only come from the encryption key.
		EbicsBankImpl ebicsBank = new EbicsBankImpl(StubBankFixture.HOST, bank.getURL(),
			EncryptionVersion.E002, EncryptionHandler.E002.getHash(StubBankFixture.pub(StubBankFixture.keys(1024))),
			AuthenticationVersion.X002, AuthenticationHandler.X002.getHash(bank.getAuthenticationKey()));
		EbicsSession session = new EbicsSession(
			StubBankFixture.newUser(bank, ebicsBank, "P3", "U3", SignatureVersion.A005), ProtocolVersion.H004, null);
		StubBankFixture.initialise(session);
		try {
			session.getBankEncrKey();
			fail();
		} catch (DifferingKeyDigestException e) {
			// A key that fails its digest check is not kept: ebicsBank still has no E002 key.
			assertEquals(null, ebicsBank.getEncrKey(EncryptionVersion.E002));
		}
	}

	@Test
	public void requestWithWrongAuthenticationKeyFails() throws Exception {
		EbicsBankImpl ebicsBank = StubBankFixture.ebicsBank(bank);
		EbicsUserImpl user = StubBankFixture.newUser(bank, ebicsBank, "P4", "U4", SignatureVersion.A005);
		StubBankFixture.initialise(new EbicsSession(user, ProtocolVersion.H004, null));
		// the same user, but with another authentication key than it sent with HIA
		EbicsUserImpl impostor = new EbicsUserImpl(user.getPartner(), "U4", SignatureVersion.A005,
			StubBankFixture.keys(2048), StubBankFixture.keys(2048), StubBankFixture.keys(2048));
		// The impostor has the same partner and user id but three fresh 2048-bit keys, so the bank
		// cannot verify its request with the authentication key from HIA.
		try {
			new EbicsSession(impostor, ProtocolVersion.H004, null).getBankEncrKey();
			fail();
		} catch (AuthenticationFailedException e) {
			// The refused request leaves no bank key behind in ebicsBank.
			assertTrue(ebicsBank.getEncrKey(EncryptionVersion.E002) == null);
		}
	}

	@Test
	public void requestOfUserWithoutKeysFails() throws Exception {
		EbicsUserImpl user = StubBankFixture.newUser(bank, StubBankFixture.ebicsBank(bank), "P5", "U5", SignatureVersion.A005);
		try {
			// Without INI and HIA, the bank refuses even the first request, the one that would
			// fetch its keys.
			new EbicsSession(user, ProtocolVersion.H004, null).getBankEncrKey();
			fail();
		} catch (InvalidUserOrStateException e) {
			// no INI and HIA yet
		}
	}

	@Test
	public void iniInTheCompactA004Form() throws Exception {
		// A004 is paired with H003 here, unlike the A005/H004 sessions of the other tests.
		EbicsSession session = new EbicsSession(StubBankFixture.newUser(bank, StubBankFixture.ebicsBank(bank), "P6", "U6",
			SignatureVersion.A004), ProtocolVersion.H003, null);
		StubBankFixture.initialise(session);
		// The bank records the A004 key under version 4.
		assertEquals(4, bank.getUser("P6", "U6").getSignatureVersion());
		assertEquals(((EbicsUserImpl) session.businessUser).getSignatureKey(), bank.getUser("P6", "U6").getSignatureKey());
		assertEquals(bank.getEncryptionKey(), session.getBankEncrKey());
	}
}
