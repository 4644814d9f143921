/*
 * Exercises FrenchTransfer with one session that StubBankFixture readies against a StubBank
 * started once for the class. Uploads go out through sendFUL in two forms: a content factory with
 * a file name, and a stream the caller compressed with a signature the caller made. Downloads come
 * back through fetchFDL, once into a stream and once into a file. Each transfer is started, then
 * nextChunk is called on its state until it returns false, and the bank's records are checked only
 * after that loop. The bank files FUL uploads and serves FDL downloads under the order type each
 * FileFormat derives from "FUL" or "FDL".
 */
package de.garvovio.ebics.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.garvovio.ebics.schema.h003.CountryCode;
import de.garvovio.ebics.schema.h003.FDLOrderParams;
import de.garvovio.ebics.schema.h003.FULOrderParams;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.io.ByteArrayContentFactory;
import de.garvovio.stub.StubBank;
import de.garvovio.stub.StubOrder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** FUL uploads and FDL downloads through FrenchTransfer against the stand-in bank */
public class FrenchTransferTest {

	private static final byte[] VIREMENT = "<Document>virement</Document>".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] RELEVE = "<Document>releve</Document>".getBytes(StandardCharsets.US_ASCII);

	private static StubBank bank;
	private static EbicsSession session;

	@BeforeClass
	public static void startBank() throws Exception {
		bank = StubBankFixture.startBank();
		// bank and session are static, so both tests share one partner and user. They stay apart
		// by using different file formats.
		session = StubBankFixture.readySession(bank, "FPARTNER", "FUSER", SignatureVersion.A005, ProtocolVersion.H004);
	}

	@AfterClass
	public static void stopBank() {
		bank.stop();
	}

	@Test
	public void fulIsKeptByItsFileFormat() throws Exception {
		FileFormat sct = new FileFormat("pain.001.001.03");
		sct.setCountryCode(new CountryCode("FR"));
		FrenchTransfer transfer = new FrenchTransfer(session);
		SendTransferState ts = transfer.sendFUL(new ByteArrayContentFactory(VIREMENT), "virement.xml",
			new FULOrderParams(sct), null, null, false);
		// Each nextChunk call moves the transfer on. The empty loop runs until it reports nothing
		// left, and only then is the bank queried.
		while (transfer.nextChunk(ts))
			;

		// the stream form: content the caller compressed and a signature it made
		FileFormat sdd = new FileFormat("pain.008.001.02");
		byte[] zip = PrevalidationTest.deflate(RELEVE);
		ts = transfer.sendFUL(new ByteArrayInputStream(zip), zip.length, new FULOrderParams(sdd), null,
			new UserSignature[] { PrevalidationTest.signature(session, RELEVE) }, false, null);
		while (transfer.nextChunk(ts))
			;

		// Looking up by each format's full order type shows that the two uploads were filed apart,
		// with one order each.
		List<StubOrder> orders = bank.getUploads(sct.getFullOrderType("FUL"));
		assertEquals(1, orders.size());
		assertArrayEquals(VIREMENT, orders.get(0).getContent());
		orders = bank.getUploads(sdd.getFullOrderType("FUL"));
		assertEquals(1, orders.size());
		assertArrayEquals(RELEVE, orders.get(0).getContent());
		// ts now holds the second transfer's state, so its order ID must match the pain.008
		// upload, not the first one.
		assertEquals(ts.getOrderID().getValue(), orders.get(0).getOrderId());
		// The one signature passed in shows up as the single signer, in partner/user form.
		assertEquals(Arrays.asList("FPARTNER/FUSER"), orders.get(0).getSigners());
	}

	@Test
	public void fdlIsServedByFileFormat() throws Exception {
		FileFormat camt54 = new FileFormat("camt.054.001.02");
		FileFormat camt53 = new FileFormat("camt.053.001.02");
		// Two formats with different content: each fetch must get the bytes filed under its own
		// format.
		bank.putDownload(camt54.getFullOrderType("FDL"), VIREMENT);
		bank.putDownload(camt53.getFullOrderType("FDL"), RELEVE);
		FrenchTransfer transfer = new FrenchTransfer(session);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		FetchTransferState ts = transfer.fetchFDL(new FDLOrderParams(camt54), bos);
		while (transfer.nextChunk(ts))
			;
		assertArrayEquals(VIREMENT, bos.toByteArray());

		File file = File.createTempFile("fdl", ".xml");
		// The test never deletes the temp file itself, so it is removed when the JVM exits.
		file.deleteOnExit();
		ts = transfer.fetchFDL(new FDLOrderParams(camt53), file);
		while (transfer.nextChunk(ts))
			;
		assertArrayEquals(RELEVE, Files.readAllBytes(file.toPath()));
	}
}
