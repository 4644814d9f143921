/*
 * Saves the client's view of the bank with Java serialization and the partner through its own save
 * method, then reads both back and uses them to go on. The first test uploads one CCT order,
 * writes the bank and then the partner to one object stream, reads them back in that order, and
 * checks that the keys, digests and parameters match and that the next order ID follows the first.
 * The second test serializes a SendTransferState after its first of three segments and finishes
 * the upload from the copy with a new FileTransfer. One StubBank is started for the class and
 * stopped after it.
 */
package de.garvovio.ebics.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.io.ByteArrayContentFactory;
import de.garvovio.stub.StubBank;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Client state saved and read back: the bank's keys and parameters, the partner's order IDs, an upload under way */
public class SavedStateTest {

	/**
	 * The same small ASCII payload is sent as a CCT order before and after the save.
	 */
	private static final byte[] ORDER = "<Document>saved</Document>".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Both tests share this bank. They therefore use different partner and user IDs and different
	 * order types (CCT and XE3), which keeps the indexes of getUploads stable whichever test runs
	 * first.
	 */
	private static StubBank bank;

	@BeforeClass
	public static void startBank() throws Exception {
		bank = StubBankFixture.startBank();
	}

	@AfterClass
	public static void stopBank() {
		bank.stop();
	}

	/**
	 * Drops the first character and reads the rest in base 36, so consecutive order IDs give
	 * consecutive numbers; for example "A019" gives 0*1296 + 1*36 + 9 = 45.
	 */
	private static int number(OrderID id) {
		return Integer.parseInt(id.getValue().substring(1), 36);
	}

	@Test
	public void bankAndPartnerAreSavedAndResumed() throws Exception {
		// The key pairs are kept because the resumed session at the end must sign with the same
		// keys the bank registered through INI and HIA.
		KeyPair sig = StubBankFixture.keys(2048), auth = StubBankFixture.keys(2048), encr = StubBankFixture.keys(2048);
		bank.addUser("SPARTNER", "SUSER");
		EbicsBankImpl ebicsBank = StubBankFixture.ebicsBank(bank);
		EbicsPartnerImpl partner = new EbicsPartnerImpl(ebicsBank, "SPARTNER");
		EbicsSession session = new EbicsSession(new EbicsUserImpl(partner, "SUSER", SignatureVersion.A005, sig, auth, encr),
			ProtocolVersion.H003, null);
		// INI and HIA have to go first; with the bank's parameters fetched after them, the bank
		// object holds state worth saving.
		StubBankFixture.initialise(session);
		session.getBankParameters();
		OrderID first = new FileTransfer(session).sendFile(ORDER, new OrderType("CCT"), null, false);
		// The session changed both objects, so both report unsaved changes.
		assertTrue(ebicsBank.needsSave());
		assertTrue(partner.needsSave());

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		// The bank goes first and the partner second; the read below must keep this order, because
		// the partner is rebuilt on the bank read back.
		oos.writeObject(ebicsBank);
		partner.save(oos);
		oos.close();
		// Writing clears the flags of both objects.
		assertFalse(ebicsBank.needsSave());
		assertFalse(partner.needsSave());

		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
		EbicsBankImpl savedBank = (EbicsBankImpl) ois.readObject();
		EbicsPartnerImpl savedPartner = new EbicsPartnerImpl(savedBank, ois);
		// Objects freshly read back have nothing unsaved.
		assertFalse(savedBank.needsSave());
		assertFalse(savedPartner.needsSave());
		// The keys are checked against the stub bank's own keys, and the digests against the
		// client object that was saved.
		assertEquals(bank.getEncryptionKey(), savedBank.getEncrKey(EncryptionVersion.E002));
		assertEquals(bank.getAuthenticationKey(), savedBank.getAuthKey(AuthenticationVersion.X002));
		assertArrayEquals(ebicsBank.getEncrDigest(EncryptionVersion.E002), savedBank.getEncrDigest(EncryptionVersion.E002));
		assertArrayEquals(ebicsBank.getAuthDigest(AuthenticationVersion.X002), savedBank.getAuthDigest(AuthenticationVersion.X002));
		assertEquals(ebicsBank.getTimestampBankParameters(), savedBank.getTimestampBankParameters());
		assertEquals(StubBankFixture.HOST, savedBank.getBankParameters().getAccessParams().getHostID().getValue());

		// the caller resumes with its keys: the bank's keys are known, the order IDs go on
		EbicsSession resumed = new EbicsSession(new EbicsUserImpl(savedPartner, "SUSER", SignatureVersion.A005, sig, auth, encr),
			ProtocolVersion.H003, null);
		// A new session on the restored partner, with the original key pairs, sends without a new
		// INI or HIA.
		OrderID second = new FileTransfer(resumed).sendFile(ORDER, new OrderType("CCT"), null, false);
		// The order ID counter went on from the saved partner rather than starting over.
		assertEquals(number(first) + 1, number(second));
		// Index 1 is the second CCT upload the bank received, the first being the one sent before
		// the save.
		assertEquals(second.getValue(), bank.getUploads("CCT").get(1).getOrderId());
		// The upload advances the partner's order counter but leaves the restored bank unchanged.
		assertFalse(savedBank.needsSave());
		assertTrue(savedPartner.needsSave());
	}

	@Test
	public void uploadResumesAfterItsFirstSegment() throws Exception {
		// An H004 session whose user has already sent INI and HIA and knows the bank's encryption
		// key.
		EbicsSession session = StubBankFixture.readySession(bank, "RPARTNER", "RUSER", SignatureVersion.A005, ProtocolVersion.H004);
		// A fixed seed gives the same 1,600,000 bytes on every run.
		byte[] data = new byte[1600000];
		new Random(11).nextBytes(data);
		FileTransfer transfer = new FileTransfer(session);
		// This overload returns the transfer state instead of an order ID; the segments are then
		// sent one per nextChunk call.
		SendTransferState ts = transfer.sendFile(new ByteArrayContentFactory(data), "large.bin", new OrderType("XE3"), null, null, false);
		assertEquals(3, ts.getTotalNumberOfSegments());
		// True means segments remain after the first one.
		assertTrue(transfer.nextChunk(ts));

		// saved after the first segment went, read back by a program that goes on
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(ts);
		oos.close();
		SendTransferState resumed = (SendTransferState) new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
		// The copy points at segment 2 of 3, the next one to send.
		assertEquals(2, resumed.getCurrentSegmentNumber());
		// A new FileTransfer on the same session sends the remaining segments from the
		// deserialized state, looping until nextChunk returns false.
		FileTransfer again = new FileTransfer(session);
		while (again.nextChunk(resumed))
			;
		// The bank's reassembled content must equal the original bytes, under the order ID kept in
		// the state.
		assertArrayEquals(data, bank.getUploads("XE3").get(0).getContent());
		assertEquals(resumed.getOrderID().getValue(), bank.getUploads("XE3").get(0).getOrderId());
	}
}
