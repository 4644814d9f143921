package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.stub.StubBank;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

/** Test helper: a stand-in bank, and customer users set up against it as a caller would */
final class StubBankFixture {

	static final String HOST = "STUBHOST";

	private StubBankFixture() {
	}

	/** A started bank whose certificate the library's HTTPS engine trusts */
	static StubBank startBank() throws Exception {
		StubBank bank = new StubBank(HOST);
		bank.start();
		EbicsHttpEngineImpl.setSSLContext(bank.getClientSSLContext());
		return bank;
	}

	static KeyPair keys(int bits) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(bits);
		return g.generateKeyPair();
	}

	/** A new user with fresh keys (A004 ones of 1024 bits) in its own partner, known to the bank */
	static EbicsUserImpl newUser(StubBank bank, EbicsBank ebicsBank, String partnerId, String userId, SignatureVersion sv)
		throws Exception {
		bank.addUser(partnerId, userId);
		return new EbicsUserImpl(new EbicsPartnerImpl(ebicsBank, partnerId), userId, sv,
			keys(sv.equals(SignatureVersion.A004) ? 1024 : 2048), keys(2048), keys(2048));
	}

	/** The client's view of the bank, its keys not known yet */
	static EbicsBankImpl ebicsBank(StubBank bank) {
		return new EbicsBankImpl(HOST, bank.getURL(), null, null, null, null);
	}

	/** INI and HIA for the session's user */
	static void initialise(EbicsSession session) throws Exception {
		EbicsUserImpl user = (EbicsUserImpl) session.businessUser;
		KeyManagement km = new KeyManagement(session);
		km.sendINI(user.getSignatureVersion(), user.getSignatureKey(), null);
		km.sendHIA(user.getEncryptionKey(), null, user.getAuthenticationKey(), null);
	}

	/** A user that went through INI, HIA and HPB, in a session of the protocol version */
	static EbicsSession readySession(StubBank bank, String partnerId, String userId, SignatureVersion sv,
		ProtocolVersion pv) throws Exception {
		EbicsSession session = new EbicsSession(newUser(bank, ebicsBank(bank), partnerId, userId, sv), pv, null);
		initialise(session);
		session.getBankEncrKey();
		return session;
	}

	static RSAPublicKey pub(KeyPair keys) {
		return (RSAPublicKey) keys.getPublic();
	}
}
