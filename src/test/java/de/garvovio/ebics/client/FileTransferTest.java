/*
 * Tests FileTransfer uploads and downloads against a StubBank started once, with USER1 of PARTNER
 * as the shared A005 session under H004. Uploads are checked by reading the executed orders back
 * from the bank (content, order ID and signers in order). Downloads are checked by comparing the
 * bytes given to the bank with what arrives in memory or in a file. Segmented transfers start with
 * sendFile or fetchFile and continue with nextChunk until it returns false. Tests that need other
 * users, signature versions or protocol versions start their own sessions, and every test uses its
 * own order type, so get(0) on the bank's upload list finds that test's order.
 */
package de.garvovio.ebics.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.garvovio.bcs.core.YYMMDD;
import de.garvovio.ebics.schema.orders.HPDResponseOrderData;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.response.NoDownloadDataAvailableException;
import de.garvovio.ebics.schema.response.SignatureVerificationFailedException;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.io.ByteArrayContentFactory;
import de.garvovio.io.IteratingFileInputStream;
import de.garvovio.stub.StubBank;
import de.garvovio.stub.StubOrder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Uploads, downloads and bank parameters through FileTransfer against the stand-in bank */
public class FileTransferTest {

	private static final byte[] TEXT = "first line\r\nsecond line\r\n\u001a".getBytes(StandardCharsets.ISO_8859_1);

	private static StubBank bank;
	private static EbicsSession session;

	@BeforeClass
	public static void startBank() throws Exception {
		bank = StubBankFixture.startBank();
		session = StubBankFixture.readySession(bank, "PARTNER", "USER1", SignatureVersion.A005, ProtocolVersion.H004);
	}

	@AfterClass
	public static void stopBank() {
		bank.stop();
	}

	/** More than two segments, even after compression and encryption */
	private static byte[] large() {
		// The fixed seed gives the same bytes on every run. Random bytes barely compress, so the 3
		// segments the tests expect still hold after compression.
		byte[] data = new byte[1600000];
		new Random(7).nextBytes(data);
		return data;
	}

	private static YYMMDD day(int year, int month, int day) {
		// GregorianCalendar months count from zero, hence month - 1, and the instant is taken in
		// the default time zone that the YYMMDD also uses.
		return new YYMMDD(new GregorianCalendar(year, month - 1, day).getTimeInMillis(), TimeZone.getDefault());
	}

	@Test
	public void uploadSignedByTwoUsers() throws Exception {
		// USER2 signs with A006 while USER1 uses A005. Both signatures go with one upload, which
		// the bank executes once, listing the signers in the array's order.
		EbicsSession second = StubBankFixture.readySession(bank, "PARTNER", "USER2", SignatureVersion.A006, ProtocolVersion.H004);
		OrderID id = new FileTransfer(session).sendFile(TEXT, new OrderType("CCT"),
			new EbicsBusinessUser[] { session.businessUser, second.businessUser }, false);

		List<StubOrder> orders = bank.getUploads("CCT");
		assertEquals(1, orders.size());
		assertArrayEquals(TEXT, orders.get(0).getContent());
		assertEquals(id.getValue(), orders.get(0).getOrderId());
		assertEquals(Arrays.asList("PARTNER/USER1", "PARTNER/USER2"), orders.get(0).getSigners());
	}

	@Test
	public void uploadOfABusinessUserSentByASystemUser() throws Exception {
		EbicsSession system = StubBankFixture.readySession(bank, "PARTNER5", "SYSTEM5", SignatureVersion.A005, ProtocolVersion.H004);
		EbicsSession business = StubBankFixture.readySession(bank, "PARTNER5", "USER5", SignatureVersion.A006, ProtocolVersion.H004);
		// the system user authenticates the request, the business user gives and signs the order
		EbicsSession mixed = new EbicsSession(business.businessUser, system.systemUser, ProtocolVersion.H004, null);
		new FileTransfer(mixed).sendFile(TEXT, new OrderType("CD1"), new EbicsBusinessUser[] { mixed.businessUser }, false);
		// The bank records the business user, not the system user that authenticated the request,
		// as the order's user and only signer.
		StubOrder order = bank.getUploads("CD1").get(0);
		assertEquals("USER5", order.getUserId());
		assertEquals(Arrays.asList("PARTNER5/USER5"), order.getSigners());
		assertArrayEquals(TEXT, order.getContent());
	}

	@Test
	public void uploadInSegments() throws Exception {
		byte[] data = large();
		FileTransfer transfer = new FileTransfer(session);
		// The content factory supplies the data to send. With 3 segments in total, the test
		// requires nextChunk to return true exactly twice before false, and the bank to hold the
		// whole data afterwards.
		SendTransferState ts = transfer.sendFile(new ByteArrayContentFactory(data), "large.bin", new OrderType("XE2"), null, null, false);
		assertEquals(3, ts.getTotalNumberOfSegments());
		int calls = 0;
		while (transfer.nextChunk(ts))
			calls++;
		assertEquals(2, calls);
		assertArrayEquals(data, bank.getUploads("XE2").get(0).getContent());
	}

	@Test
	public void uploadWithWrongSignatureFails() throws Exception {
		EbicsUserImpl user = (EbicsUserImpl) session.businessUser;
		// the right user, but another signature key than the bank holds
		EbicsUserImpl forger = new EbicsUserImpl(user.getPartner(), user.getUserID(), SignatureVersion.A005,
			StubBankFixture.keys(2048), StubBankFixture.keys(2048), StubBankFixture.keys(2048));
		// The bank must refuse with SignatureVerificationFailedException and record no CDD order
		// at all.
		try {
			new FileTransfer(session).sendFile(TEXT, new OrderType("CDD"), new EbicsBusinessUser[] { forger }, false);
			fail();
		} catch (SignatureVerificationFailedException e) {
			assertTrue(bank.getUploads("CDD").isEmpty());
		}
	}

	@Test
	public void downloadWhatTheBankHolds() throws Exception {
		// The download must arrive byte for byte, CR, LF and Ctrl-Z included.
		bank.putDownload("STA", TEXT);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new FileTransfer(session).fetchFile(new OrderType("STA"), null, null, bos);
		assertArrayEquals(TEXT, bos.toByteArray());
		// the receipt told the bank that it was fetched
		try {
			// With nothing new left, fetchFile throws instead of writing an empty result.
			new FileTransfer(session).fetchFile(new OrderType("STA"), null, null, new ByteArrayOutputStream());
			fail();
		} catch (NoDownloadDataAvailableException e) {
			// nothing new
		}
	}

	@Test
	public void downloadInSegmentsIntoAFile() throws Exception {
		byte[] data = large();
		bank.putDownload("C53", data);
		File file = File.createTempFile("download", ".bin");
		file.deleteOnExit();
		FileTransfer transfer = new FileTransfer(session);
		// Fetching into a File returns a state to continue with, and the file holds all the data
		// only after nextChunk returns false.
		FetchTransferState ts = transfer.fetchFile(new OrderType("C53"), null, null, file);
		assertEquals(3, ts.getTotalNumberOfSegments());
		while (transfer.nextChunk(ts))
			;
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	/** The joined part files of a download, closed before their end, close the open one */
	@Test
	public void partFilesClosedBeforeTheirEnd() throws Exception {
		File part = File.createTempFile("download", ".part1");
		part.deleteOnExit();
		Files.write(part.toPath(), TEXT);
		// The same part file is listed twice, so another file follows the open one. After close,
		// read must throw IOException instead of moving on to the next part.
		IteratingFileInputStream is = new IteratingFileInputStream(new File[] { part, part });
		is.read();
		is.close();
		assertThrows(IOException.class, () -> is.read());
	}

	@Test
	public void downloadWithDateRange() throws Exception {
		// The two downloads lie a month apart, and the range covers only the later one. The fetch
		// without dates afterwards still returns both in order, so the ranged fetch left them
		// available.
		bank.putDownload("C52", day(2020, 1, 10), "January".getBytes(StandardCharsets.US_ASCII));
		bank.putDownload("C52", day(2020, 2, 10), "February".getBytes(StandardCharsets.US_ASCII));
		FileTransfer transfer = new FileTransfer(session);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		FetchTransferState ts = transfer.fetchIterating(new OrderType("C52"), day(2020, 2, 1), day(2020, 2, 29), bos);
		while (transfer.nextChunk(ts))
			;
		assertEquals("February", bos.toString("US-ASCII"));
		bos.reset();
		transfer.fetchFile(new OrderType("C52"), null, null, bos);
		assertEquals("JanuaryFebruary", bos.toString("US-ASCII"));
	}

	@Test
	public void bankParametersAreFetchedOnce() throws Exception {
		// Pre-validation is switched on only for this test and off at its end. HPD must name the
		// bank's host ID, URL and H004, and the repeated getBankParameters returning the same
		// object shows the parameters are fetched once and then kept with a timestamp.
		bank.setPreValidation(true);
		EbicsSession other = StubBankFixture.readySession(bank, "PARTNER3", "USER3", SignatureVersion.A005, ProtocolVersion.H004);
		HPDResponseOrderData hpd = other.getBankParameters();
		assertEquals(StubBankFixture.HOST, hpd.getAccessParams().getHostID().getValue());
		assertEquals(bank.getURL(), hpd.getAccessParams().getUrls().get(0).getURL());
		assertTrue(hpd.getProtocolParams().getVersion().getProtocol().contains(ProtocolVersion.H004));
		assertNotNull(other.getBank().getTimestampBankParameters());
		assertTrue(hpd == other.getBankParameters());

		FileTransfer transfer = new FileTransfer(other);
		transfer.setUsePrevalidation();
		assertTrue(transfer.isUsePrevalidation());
		bank.setPreValidation(false);
	}

	@Test
	public void uploadAndDownloadUnderH002() throws Exception {
		// An H002 session signing with A004 must still upload and download TEXT unchanged. With no
		// signers passed, the session's own user is the only signer.
		EbicsSession h002 = StubBankFixture.readySession(bank, "PARTNER4", "USER4", SignatureVersion.A004, ProtocolVersion.H002);
		OrderID id = new FileTransfer(h002).sendFile(TEXT, new OrderType("IZV"), null, false);
		StubOrder order = bank.getUploads("IZV").get(0);
		assertArrayEquals(TEXT, order.getContent());
		assertEquals(id.getValue(), order.getOrderId());
		assertEquals(Arrays.asList("PARTNER4/USER4"), order.getSigners());

		bank.putDownload("PTK", TEXT);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new FileTransfer(h002).fetchFile(new OrderType("PTK"), null, null, bos);
		assertArrayEquals(TEXT, bos.toByteArray());
	}
}
