/*
 * Runs a whole client flow against a StubBank served locally. It starts the bank and makes the
 * client trust it, registers the partner and user, and generates three RSA key pairs. It then
 * sends INI and HIA, fetches the bank's keys with HPB, uploads one CCT order and downloads one STA
 * statement. Every step goes through the one EbicsSession, whose EbicsBank keeps the bank keys
 * once they are fetched. The finally block stops the bank whatever happens above.
 */
import de.garvovio.ebics.client.EbicsBankImpl;
import de.garvovio.ebics.client.EbicsBusinessUser;
import de.garvovio.ebics.client.EbicsHttpEngineImpl;
import de.garvovio.ebics.client.EbicsPartnerImpl;
import de.garvovio.ebics.client.EbicsSession;
import de.garvovio.ebics.client.EbicsUserImpl;
import de.garvovio.ebics.client.FileTransfer;
import de.garvovio.ebics.client.KeyManagement;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.stub.StubBank;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

/**
 * What a new caller does: keys, bank, partner and user, a session, INI and HIA, the bank's keys,
 * one upload and one download. The bank is the stand-in bank of stubs/, started here on 127.0.0.1.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// The host ID given here is the one the EbicsBank below names again.
		StubBank stubBank = new StubBank("EXAMPLEHOST");
		stubBank.start();
		try {
			// This is set before the first request, since each send opens a new
			// EbicsHttpEngineImpl over HTTPS and takes its trust in the bank's certificate from
			// this context.
			EbicsHttpEngineImpl.setSSLContext(stubBank.getClientSSLContext());
			// These are the IDs that the partner and user built below use.
			stubBank.addUser("PARTNER1", "USER1");

			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// One 2048-bit generator gives three independent pairs, one each for signature,
			// authentication and encryption.
			generator.initialize(2048);
			KeyPair signatureKeys = generator.generateKeyPair();
			KeyPair authenticationKeys = generator.generateKeyPair();
			KeyPair encryptionKeys = generator.generateKeyPair();

			EbicsBankImpl bank = new EbicsBankImpl("EXAMPLEHOST", stubBank.getURL(), null, null, null, null);
			EbicsPartnerImpl partner = new EbicsPartnerImpl(bank, "PARTNER1");
			EbicsUserImpl user = new EbicsUserImpl(partner, "USER1", SignatureVersion.A005,
				signatureKeys, authenticationKeys, encryptionKeys);
			// One user both signs and sends, and no product is named.
			EbicsSession session = new EbicsSession(user, ProtocolVersion.H004, null);

			KeyManagement keyManagement = new KeyManagement(session);
			// INI carries the public A005 signature key, and HIA below carries the public
			// encryption and authentication keys.
			keyManagement.sendINI(SignatureVersion.A005, (RSAPublicKey) signatureKeys.getPublic(), null);
			keyManagement.sendHIA((RSAPublicKey) encryptionKeys.getPublic(), null,
				(RSAPublicKey) authenticationKeys.getPublic(), null);
			System.out.println("INI and HIA sent");
			// Called for its effect: unless the EbicsBank already holds both keys, it fetches them
			// with HPB and keeps them there, and the returned key is dropped.
			session.getBankEncrKey();
			System.out.println("Bank keys fetched with HPB for host " + bank.getHostId());

			FileTransfer transfer = new FileTransfer(session);
			// ISO-8859-1 maps each character to one byte, and the same charset reads the bytes
			// back below.
			byte[] payment = "Example payment order\r\n".getBytes(StandardCharsets.ISO_8859_1);
			// The only signer is the session's own user.
			OrderID orderID = transfer.sendFile(payment, new OrderType("CCT"), new EbicsBusinessUser[] { user }, false);
			// get(0) is the first CCT upload the StubBank holds, here the one just sent.
			System.out.println("Uploaded CCT as order " + orderID.getValue() + "; the bank holds: "
				+ new String(stubBank.getUploads("CCT").get(0).getContent(), StandardCharsets.ISO_8859_1).trim());

			// The statement is queued at the bank before fetchFile streams the plain order data
			// into the buffer.
			stubBank.putDownload("STA", "Example account statement\r\n".getBytes(StandardCharsets.ISO_8859_1));
			ByteArrayOutputStream statement = new ByteArrayOutputStream();
			transfer.fetchFile(new OrderType("STA"), null, null, statement);
			System.out.println("Downloaded STA: " + statement.toString("ISO-8859-1").trim());
		} finally {
			// Stops the bank even when a step above throws.
			stubBank.stop();
		}
	}

}
