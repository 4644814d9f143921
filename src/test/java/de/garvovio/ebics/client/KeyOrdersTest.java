/*
 * Checks the orders that change a user's keys after setup: HSA, H3K, PUB, HCA, HCS, and SPR, which
 * locks the user. Each test builds users from the six shared key pairs in KEYS, makes one
 * KeyManagement call, then compares the bank's stored keys and received bytes with what
 * KeyManagement's build methods produce. The effect is then proven by requests. With the old keys
 * they fail with a signature, authentication or state error and leave no upload behind, while a
 * session holding the new keys uploads or downloads TEXT. Each test derives its ids from its own
 * tag, so the tests share one bank without touching each other's users.
 */
package de.garvovio.ebics.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.response.AuthenticationFailedException;
import de.garvovio.ebics.schema.response.InvalidUserOrStateException;
import de.garvovio.ebics.schema.response.SignatureVerificationFailedException;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.schema.types.UserID;
import de.garvovio.ebics.security.AuthenticationHandler;
import de.garvovio.ebics.security.EncryptionHandler;
import de.garvovio.ebics.security.SignatureHandler;
import de.garvovio.stub.StubBank;
import de.garvovio.stub.StubOrder;
import de.garvovio.stub.StubUser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** HSA, H3K, PUB, HCA, HCS and SPR through KeyManagement, each changing what the stand-in bank holds */
public class KeyOrdersTest {

	/**
	 * The content of every upload and download; the bank must hand back exactly these bytes.
	 */
	private static final byte[] TEXT = "key orders\r\n".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Subject and issuer of every self-signed certificate made for H3K and HCA.
	 */
	private static final X500Principal DN = new X500Principal("CN=Key Orders Test");

	private static StubBank bank;
	/**
	 * Shared by every partner built here, so all users point at the same bank description.
	 */
	private static EbicsBankImpl ebicsBank;
	/** 1024-bit key pairs, made once and combined: 0-2 a user's first keys, 3-5 its new ones */
	private static final KeyPair[] KEYS = new KeyPair[6];

	@BeforeClass
	public static void startBank() throws Exception {
		bank = StubBankFixture.startBank();
		ebicsBank = StubBankFixture.ebicsBank(bank);
		// Keys are generated once for the class; the tests only recombine these pairs.
		for (int i = 0; i < KEYS.length; i++)
			KEYS[i] = StubBankFixture.keys(1024);
	}

	@AfterClass
	public static void stopBank() {
		bank.stop();
	}

	/** A new user with the first keys, known to the bank but without keys there */
	private static EbicsUserImpl newUser(String id, SignatureVersion sv) {
		// Registers the ids "P"+id and "U"+id at the bank. With id "HSA" the user is PHSA/UHSA,
		// which are the names the tests pass to getUser.
		bank.addUser("P" + id, "U" + id);
		// KEYS 0, 1 and 2 become the signature, authentication and encryption keys, in the
		// constructor's argument order.
		return new EbicsUserImpl(new EbicsPartnerImpl(ebicsBank, "P" + id), "U" + id, sv, KEYS[0], KEYS[1], KEYS[2]);
	}

	/** The same user with other keys */
	private static EbicsUserImpl withKeys(EbicsUserImpl user, SignatureVersion sv, int sig, int auth, int encr) {
		// The partner and user id stay the same, so the bank sees the same user; only the key
		// pairs chosen by index change. For example, 3, 1, 2 swaps in a new signature key alone.
		return new EbicsUserImpl(user.getPartner(), user.getUserID(), sv, KEYS[sig], KEYS[auth], KEYS[encr]);
	}

	/** A new user after INI, HIA and HPB */
	private static EbicsSession ready(String id, SignatureVersion sv, ProtocolVersion pv) throws Exception {
		EbicsSession session = new EbicsSession(newUser(id, sv), pv, null);
		StubBankFixture.initialise(session);
		// Fetches the bank keys now, so later requests of this session find them already known.
		session.getBankEncrKey();
		return session;
	}

	private static EbicsSession session(EbicsUserImpl user, EbicsSession like) {
		// Reuses the other session's protocol version, so a user with swapped keys speaks the same
		// protocol.
		return new EbicsSession(user, like.getProtocolVersion(), null);
	}

	private static void upload(EbicsSession session, String orderType) throws Exception {
		// The order type names the upload at the bank, which files it under that type for
		// received() and getUploads.
		new FileTransfer(session).sendFile(TEXT, new OrderType(orderType), null, false);
	}

	/** What the bank received last of the order type */
	private static byte[] received(String orderType) {
		List<StubOrder> orders = bank.getUploads(orderType);
		// Takes the last upload, since some types receive more than one in a test. With no upload,
		// get throws an index exception instead of returning null.
		return orders.get(orders.size() - 1).getContent();
	}

	private static byte[] download(EbicsSession session, String orderType) throws Exception {
		// The content must be at the bank before fetchFile asks for the type.
		bank.putDownload(orderType, TEXT);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new FileTransfer(session).fetchFile(new OrderType(orderType), null, null, bos);
		return bos.toByteArray();
	}

	@Test
	public void hsaGivesTheKeysItsOrderSignatureVouchesFor() throws Exception {
		EbicsUserImpl user = newUser("HSA", SignatureVersion.A004);
		EbicsSession session = new EbicsSession(user, ProtocolVersion.H003, null);
		// Only INI goes out, without HIA: the bank holds a signature key but no authentication or
		// encryption key, which HSA must supply.
		new KeyManagement(session).sendINI(SignatureVersion.A004, user.getSignatureKey(), null);
		// signed with another key than the one INI gave the bank
		EbicsUserImpl forger = withKeys(user, SignatureVersion.A004, 3, 1, 2);
		try {
			// The forger differs only in its signature key, KEYS[3], so the order signature cannot
			// match the key INI gave.
			new KeyManagement(session(forger, session)).sendHSA(user.getEncryptionKey(), user.getAuthenticationKey());
			fail();
		} catch (SignatureVerificationFailedException e) {
			// A refused HSA stores nothing: the user still has no authentication key.
			assertNull(bank.getUser("PHSA", "UHSA").getAuthenticationKey());
		}

		new KeyManagement(session).sendHSA(user.getEncryptionKey(), user.getAuthenticationKey());
		StubUser held = bank.getUser("PHSA", "UHSA");
		assertEquals(user.getAuthenticationKey(), held.getAuthenticationKey());
		assertEquals(user.getEncryptionKey(), held.getEncryptionKey());
		// requests authenticate with the keys now
		assertEquals(bank.getEncryptionKey(), session.getBankEncrKey());
		// A signed upload now passes with the keys from INI and HSA together.
		upload(session, "HS1");
		assertArrayEquals(TEXT, received("HS1"));
	}

	@Test
	public void h3kGivesTheKeysOfItsCertificates() throws Exception {
		EbicsUserImpl user = newUser("H3K", SignatureVersion.A005);
		EbicsSession session = new EbicsSession(user, ProtocolVersion.H004, null);
		// Each certificate wraps one of the user's first pairs, all under DN: 0 for signature, 1
		// for authentication, 2 for encryption.
		List<X509Certificate> sig = certificates(SignatureHandler.A005.createSigSelfSignedCertificate(KEYS[0], DN));
		List<X509Certificate> auth = certificates(AuthenticationHandler.X002.createSelfSignedCertificate(KEYS[1], DN));
		List<X509Certificate> encr = certificates(EncryptionHandler.E002.createSelfSignedCertificate(KEYS[2], DN));
		// the order signature must be made with the key of the signature certificate
		try {
			// The certificates are the right ones, but the order is signed with KEYS[3], so the
			// bank must refuse it.
			new KeyManagement(session(withKeys(user, SignatureVersion.A005, 3, 1, 2), session))
				.sendH3K(SignatureVersion.A005, sig, auth, encr);
			fail();
		} catch (SignatureVerificationFailedException e) {
			assertNull(bank.getUser("PH3K", "UH3K").getSignatureKey());
		}

		new KeyManagement(session).sendH3K(SignatureVersion.A005, sig, auth, encr);
		// The bank got exactly the bytes buildH3K makes from the same ids, version and
		// certificates.
		assertArrayEquals(KeyManagement.buildH3K(ProtocolVersion.H004, new PartnerID("PH3K"), new UserID("UH3K"),
			SignatureVersion.A005, sig, auth, encr), received("H3K"));
		StubUser held = bank.getUser("PH3K", "UH3K");
		assertEquals(5, held.getSignatureVersion());
		// The keys taken from the certificates are compared by modulus with the user's first keys,
		// which the certificates were made from.
		assertEquals(user.getSignatureKey().getModulus(), held.getSignatureKey().getModulus());
		assertEquals(user.getAuthenticationKey().getModulus(), held.getAuthenticationKey().getModulus());
		assertEquals(user.getEncryptionKey().getModulus(), held.getEncryptionKey().getModulus());
		// the next request authenticates, its order is signed with the certificates' keys
		upload(session, "H31");
		assertArrayEquals(TEXT, received("H31"));
	}

	private static List<X509Certificate> certificates(X509Certificate certificate) {
		return Collections.singletonList(certificate);
	}

	/** After PUB (A004, in the form ebics.xml_ini asks for) the new signature key signs, the old one fails */
	private static void pub(String id, boolean xml) throws Exception {
		EbicsSession session = ready(id, SignatureVersion.A004, ProtocolVersion.H003);
		EbicsUserImpl renewed = withKeys((EbicsUserImpl) session.businessUser, SignatureVersion.A004, 3, 1, 2);
		// The form of the PUB order follows this property. Clearing it in finally keeps it out of
		// later tests even when an assertion fails.
		System.setProperty("ebics.xml_ini", Boolean.toString(xml));
		try {
			new KeyManagement(session).sendPUB(SignatureVersion.A004, renewed.getSignatureKey());
			assertArrayEquals(KeyManagement.buildPUB(session.getPartnerID(), session.getBusinessUserID(),
				SignatureVersion.A004, renewed.getSignatureKey(), null), received("PUB"));
		} finally {
			System.clearProperty("ebics.xml_ini");
		}
		// The XML form starts with '<'; with xml false, the first byte must be something else.
		assertEquals(xml, received("PUB")[0] == '<');
		assertEquals(renewed.getSignatureKey(), bank.getUser("P" + id, "U" + id).getSignatureKey());
		try {
			// The session still signs with KEYS[0], the key PUB replaced, so the upload under type
			// id fails and nothing is filed.
			upload(session, id);
			fail();
		} catch (SignatureVerificationFailedException e) {
			assertTrue(bank.getUploads(id).isEmpty());
		}
		// The same user signing with KEYS[3] is accepted.
		upload(session(renewed, session), id);
		assertArrayEquals(TEXT, received(id));
	}

	@Test
	public void pubInTheCompactA004Form() throws Exception {
		pub("PB1", false);
	}

	@Test
	public void pubAsXml() throws Exception {
		pub("PB2", true);
	}

	@Test
	public void hcaGivesNewAuthenticationAndEncryptionKeys() throws Exception {
		EbicsSession session = ready("HCA", SignatureVersion.A005, ProtocolVersion.H004);
		EbicsUserImpl user = (EbicsUserImpl) session.businessUser;
		// Keeps signature key 0 and replaces authentication and encryption with KEYS 4 and 5.
		EbicsUserImpl renewed = withKeys(user, SignatureVersion.A005, 0, 4, 5);
		new KeyManagement(session).sendHCA(renewed.getAuthenticationKey(), renewed.getEncryptionKey());
		assertArrayEquals(KeyManagement.buildHCA(ProtocolVersion.H004, session.getPartnerID(), session.getBusinessUserID(),
			renewed.getAuthenticationKey(), null, renewed.getEncryptionKey(), null), received("HCA"));
		try {
			// The old session still authenticates with KEYS[1], which the bank no longer holds.
			upload(session, "HC1");
			fail();
		} catch (AuthenticationFailedException e) {
			assertTrue(bank.getUploads("HC1").isEmpty());
		}
		// downloads come encrypted for the new encryption key
		EbicsSession renewedSession = session(renewed, session);
		// Only a session holding KEYS[5] can read this download now.
		assertArrayEquals(TEXT, download(renewedSession, "HC1"));

		// back to the first keys, given with certificates this time
		List<X509Certificate> auth = certificates(AuthenticationHandler.X002.createSelfSignedCertificate(KEYS[1], DN));
		List<X509Certificate> encr = certificates(EncryptionHandler.E002.createSelfSignedCertificate(KEYS[2], DN));
		// Sent from the renewed session, because only it can authenticate now. It moves the bank
		// back to KEYS 1 and 2.
		new KeyManagement(renewedSession).sendHCA(user.getAuthenticationKey(), auth, user.getEncryptionKey(), encr);
		assertArrayEquals(KeyManagement.buildHCA(ProtocolVersion.H004, session.getPartnerID(), session.getBusinessUserID(),
			user.getAuthenticationKey(), auth, user.getEncryptionKey(), encr), received("HCA"));
		try {
			// Now it is the renewed session that holds a retired authentication key.
			upload(renewedSession, "HC2");
			fail();
		} catch (AuthenticationFailedException e) {
			assertTrue(bank.getUploads("HC2").isEmpty());
		}
		// The first session, matching the bank's keys again, works once more.
		assertArrayEquals(TEXT, download(session, "HC2"));
	}

	@Test
	public void hcsGivesAllThreeNewKeys() throws Exception {
		EbicsSession session = ready("HCS", SignatureVersion.A005, ProtocolVersion.H004);
		EbicsUserImpl user = (EbicsUserImpl) session.businessUser;
		// All three keys change, and the signature version moves to A006.
		EbicsUserImpl renewed = withKeys(user, SignatureVersion.A006, 3, 4, 5);
		new KeyManagement(session).sendHCS(SignatureVersion.A006, renewed.getSignatureKey(), null,
			renewed.getAuthenticationKey(), null, renewed.getEncryptionKey(), null);
		assertArrayEquals(KeyManagement.buildHCS(ProtocolVersion.H004, session.getPartnerID(), session.getBusinessUserID(),
			SignatureVersion.A006, renewed.getSignatureKey(), null, renewed.getAuthenticationKey(), null,
			renewed.getEncryptionKey(), null), received("HCS"));
		StubUser held = bank.getUser("PHCS", "UHCS");
		// The bank holds the new signature version as 6.
		assertEquals(6, held.getSignatureVersion());
		assertEquals(renewed.getSignatureKey(), held.getSignatureKey());
		try {
			upload(session, "HS2");
			fail();
		} catch (AuthenticationFailedException e) {
			// the old authentication key
		}
		try {
			// Authentication and encryption are new (4 and 5), but the signature key is still 0.
			// Authentication passes, so the failure comes at signature verification.
			upload(session(withKeys(user, SignatureVersion.A006, 0, 4, 5), session), "HS2");
			fail();
		} catch (SignatureVerificationFailedException e) {
			// authenticated with the new key, but signed with the old one
		}
		EbicsSession renewedSession = session(renewed, session);
		upload(renewedSession, "HS2");
		assertArrayEquals(TEXT, received("HS2"));
		// Downloads also work with the new encryption key.
		assertArrayEquals(TEXT, download(renewedSession, "HS3"));
	}

	@Test
	public void sprLocksTheUser() throws Exception {
		EbicsSession session = ready("SPR", SignatureVersion.A005, ProtocolVersion.H004);
		// lockAccess sends SPR; the order ID it returns must be the one the bank recorded.
		OrderID id = new KeyManagement(session).lockAccess();
		assertTrue(bank.getUser("PSPR", "USPR").isLocked());
		assertEquals(bank.getUploads("SPR").get(0).getOrderId(), id.getValue());
		try {
			// A locked user gets a state error, and nothing is filed.
			upload(session, "SP1");
			fail();
		} catch (InvalidUserOrStateException e) {
			assertTrue(bank.getUploads("SP1").isEmpty());
		}
		// A fresh EbicsBankImpl makes this session fetch the bank keys first, and that request
		// fails too for a locked user.
		try {
			// HPB, for a client that does not know the bank's keys yet
			new EbicsSession(new EbicsUserImpl(new EbicsPartnerImpl(StubBankFixture.ebicsBank(bank), "PSPR"), "USPR",
				SignatureVersion.A005, KEYS[0], KEYS[1], KEYS[2]), ProtocolVersion.H004, null).getBankEncrKey();
			fail();
		} catch (InvalidUserOrStateException e) {
			// locked for key management too
		}
	}
}
