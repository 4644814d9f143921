/*
 * Tests the distributed signature through DistributedSignature. upload has USER1 (A005) send an
 * order whose type the bank requires two signatures for, so the order waits at the bank. USER2
 * (A006) of the same partner then reads it through the overviews HVU and HVZ, the details HVD, the
 * order data and the transfers HVT, and finally signs or cancels it. pending looks an order up
 * through EBICS, and isPending asks the bank object directly. The local sha256 rebuilds the digest
 * the bank reports and the signatures cover, so tests can compare and sign it without fetching it
 * first.
 */
package de.garvovio.ebics.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.garvovio.ebics.schema.h003.FULOrderParams;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.orders.HVDResponseOrderData;
import de.garvovio.ebics.schema.orders.HVTOrderInfo;
import de.garvovio.ebics.schema.orders.HVTResponseOrderData;
import de.garvovio.ebics.schema.orders.HVUResponseOrderData;
import de.garvovio.ebics.schema.orders.HVZOrderDetails;
import de.garvovio.ebics.schema.orders.HVZResponseOrderData;
import de.garvovio.ebics.schema.orders.OrderDetails;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.response.DuplicateSignatureException;
import de.garvovio.ebics.schema.response.SignatureVerificationFailedException;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.io.ByteArrayContentFactory;
import de.garvovio.stub.StubBank;
import de.garvovio.stub.StubOrder;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The distributed signature against the stand-in bank: USER1 uploads orders that need two
 * signatures, USER2 of the same partner looks at them, signs or cancels them.
 */
public class DistributedSignatureTest {

	/** A SEPA credit transfer of two payments */
	private static final byte[] PAIN = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
		+ "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.001.001.03\"><CstmrCdtTrfInitn>\r\n"
		+ "<GrpHdr><MsgId>M1</MsgId><CreDtTm>2020-02-01T10:00:00</CreDtTm><NbOfTxs>2</NbOfTxs><InitgPty><Nm>Payer</Nm></InitgPty></GrpHdr>\r\n"
		+ "<PmtInf><PmtInfId>P1</PmtInfId><PmtMtd>TRF</PmtMtd><ReqdExctnDt>2020-02-03</ReqdExctnDt>\r\n"
		+ "<Dbtr><Nm>Payer</Nm></Dbtr><DbtrAcct><Id><IBAN>DE02120300000000202051</IBAN></Id></DbtrAcct>\r\n"
		+ "<DbtrAgt><FinInstnId><BIC>BYLADEM1001</BIC></FinInstnId></DbtrAgt>\r\n"
		+ "<CdtTrfTxInf><PmtId><EndToEndId>E1</EndToEndId></PmtId><Amt><InstdAmt Ccy=\"EUR\">100.00</InstdAmt></Amt>\r\n"
		+ "<CdtrAgt><FinInstnId><BIC>COBADEFFXXX</BIC></FinInstnId></CdtrAgt><Cdtr><Nm>First Payee</Nm></Cdtr>\r\n"
		+ "<CdtrAcct><Id><IBAN>DE89370400440532013000</IBAN></Id></CdtrAcct><RmtInf><Ustrd>Invoice 1</Ustrd></RmtInf></CdtTrfTxInf>\r\n"
		+ "<CdtTrfTxInf><PmtId><EndToEndId>E2</EndToEndId></PmtId><Amt><InstdAmt Ccy=\"EUR\">23.45</InstdAmt></Amt>\r\n"
		+ "<CdtrAgt><FinInstnId><BIC>DEUTDEFFXXX</BIC></FinInstnId></CdtrAgt><Cdtr><Nm>Second Payee</Nm></Cdtr>\r\n"
		+ "<CdtrAcct><Id><IBAN>DE75512108001245126199</IBAN></Id></CdtrAcct><RmtInf><Ustrd>Invoice 2</Ustrd></RmtInf></CdtTrfTxInf>\r\n"
		+ "</PmtInf></CstmrCdtTrfInitn></Document>\r\n").getBytes(StandardCharsets.UTF_8);

	/**
	 * One bank and two sessions of the same partner, created once in startBank and shared by every
	 * test.
	 */
	private static StubBank bank;
	private static EbicsSession first;
	private static EbicsSession second;

	@BeforeClass
	public static void startBank() throws Exception {
		bank = StubBankFixture.startBank();
		// The two users sign with different versions, so the HVZ check below can see that the
		// digest carries A006, the viewing user's version.
		first = session("USER1", SignatureVersion.A005);
		second = session("USER2", SignatureVersion.A006);
	}

	/** A user of PARTNER through INI, HIA and HPB, with 1024-bit keys to keep the set-up short */
	private static EbicsSession session(String userId, SignatureVersion sv) throws Exception {
		// The user must be added to the bank before StubBankFixture.initialise runs its key
		// set-up. getBankEncrKey is called for its effect of loading the bank's keys into the
		// session, and its result is dropped.
		bank.addUser("PARTNER", userId);
		EbicsUserImpl user = new EbicsUserImpl(new EbicsPartnerImpl(StubBankFixture.ebicsBank(bank), "PARTNER"), userId, sv,
			StubBankFixture.keys(1024), StubBankFixture.keys(1024), StubBankFixture.keys(1024));
		EbicsSession session = new EbicsSession(user, ProtocolVersion.H004, null);
		StubBankFixture.initialise(session);
		session.getBankEncrKey();
		return session;
	}

	@AfterClass
	public static void stopBank() {
		bank.stop();
	}

	/** USER1 uploads the order, which the bank keeps until a second signature comes */
	private static OrderID upload(String orderType) throws Exception {
		// Two signatures are required before sending, so the upload, with USER1's one signature,
		// must not run. The count of executed uploads is compared before and after to prove the
		// bank kept the order back.
		bank.setRequiredSignatures(orderType, 2);
		int executed = bank.getUploads(orderType).size();
		OrderID id = new FileTransfer(first).sendFile(PAIN, new OrderType(orderType), null, false);
		assertEquals(executed, bank.getUploads(orderType).size());
		return id;
	}

	/** The order as the overview of the session's user shows it */
	private static OrderDetails pending(EbicsSession session, String orderType, OrderID id) throws Exception {
		// Reads the session's HVU overview for just this type and matches on the ID's string
		// value. If no order matches, the test fails with AssertionError instead of getting null.
		for (OrderDetails d : new DistributedSignature(session).getOverview(new String[] { orderType }).getOrders())
			if (d.getOrderID().getValue().equals(id.getValue()))
				return d;
		throw new AssertionError(id.getValue() + " is not pending");
	}

	/**
	 * True if any order of the type waits at the bank, whatever its ID; it bypasses EBICS and asks
	 * the bank object directly.
	 */
	private static boolean isPending(String orderType) {
		for (StubOrder o : bank.getPendingOrders())
			if (o.getOrderType().equals(orderType))
				return true;
		return false;
	}

	@Test
	public void overviewsListThePendingOrders() throws Exception {
		// HVU for CCT and C1C returns the single CCT order. Its data size equals PAIN's byte
		// count, one of two signatures is done, and USER1 is both the originator and the first
		// signer.
		OrderID id = upload("CCT");
		DistributedSignature ds = new DistributedSignature(second);
		HVUResponseOrderData hvu = ds.getOverview(new String[] { "CCT", "C1C" });
		assertEquals(1, hvu.getOrders().size());
		OrderDetails d = hvu.getOrders().get(0);
		assertEquals(id, d.getOrderID());
		assertEquals("CCT", d.getOrderType().getValue());
		assertEquals(PAIN.length, d.getOrderDataSize().intValue());
		assertEquals(2, d.getSigningInfo().getNumSigRequired());
		assertEquals(1, d.getSigningInfo().getNumSigDone());
		assertEquals("USER1", d.getOriginatorInfo().getUserID().getValue());
		assertEquals("USER1", d.getSigners().get(0).getUserID().getValue());

		// HVZ adds the data digest, which must equal sha256 of PAIN under USER2's version A006 and
		// with the order details available.
		HVZResponseOrderData hvz = ds.getDetailedOverview(new String[] { "CCT" });
		HVZOrderDetails z = hvz.getOrders().get(0);
		assertEquals(id, z.getOrderID());
		assertEquals(SignatureVersion.A006, z.getDataDigest().getSignatureVersion());
		assertArrayEquals(sha256(PAIN), z.getDataDigest().getValue());
		assertTrue(z.getOrderDetailsAvailable().booleanValue());

		// nothing of these types is pending
		assertTrue(ds.getOverview(new String[] { "CDB" }).getOrders().isEmpty());
		assertTrue(ds.getDetailedOverview(new String[] { "CDB" }).getOrders().isEmpty());
	}

	@Test
	public void detailsOfOneOrder() throws Exception {
		// HVD is asked twice, once from the overview entry and once by partner, type and ID; both
		// answers must carry the same digest.
		OrderID id = upload("CDD");
		DistributedSignature ds = new DistributedSignature(second);
		HVDResponseOrderData hvd = ds.getDetails(pending(second, "CDD", id));
		assertArrayEquals(sha256(PAIN), hvd.getDataDigest().getValue());
		assertTrue(hvd.getOrderDataAvailable().booleanValue());
		assertEquals(PAIN.length, hvd.getOrderDataSize().intValue());
		assertEquals("USER1", hvd.getSignerInfos().get(0).getUserID().getValue());

		hvd = ds.getDetails(new PartnerID("PARTNER"), new OrderType("CDD"), id);
		assertArrayEquals(sha256(PAIN), hvd.getDataDigest().getValue());
	}

	@Test
	public void orderDataAndItsTransfers() throws Exception {
		OrderID id = upload("CDB");
		DistributedSignature ds = new DistributedSignature(second);
		OrderDetails d = pending(second, "CDB", id);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The order data comes back byte for byte, CR and LF included, although the digest is
		// computed without them.
		ds.fetchOrderFile(d, bos);
		assertArrayEquals(PAIN, bos.toByteArray());

		// The reply counts both payments of PAIN in its total but holds the details of only one:
		// the second payment, with its amount, currency, payee account, remittance text and
		// execution date.
		HVTResponseOrderData hvt = ds.fetchOrderDetails(d, 1, 10);
		assertEquals(2, hvt.getNumOrderInfos().intValue());
		assertEquals(1, hvt.getOrderInfos().size());
		HVTOrderInfo info = hvt.getOrderInfos().get(0);
		assertEquals(new BigDecimal("23.45"), info.getAmount().getValue());
		assertEquals("EUR", info.getAmount().getCurrency().getCurrencyCode());
		assertEquals("DE75512108001245126199", info.getAccountInfos().get(1).getAccountNumber().getValue());
		assertEquals("Invoice 2", info.getDescriptions().get(0).getValue());
		assertEquals("2020-02-03", info.getExecutionDate().toString());
	}

	@Test
	public void secondSignatureExecutesTheOrder() throws Exception {
		OrderID id = upload("CIP");
		DistributedSignature ds = new DistributedSignature(second);
		HVZOrderDetails z = ds.getDetailedOverview(new String[] { "CIP" }).getOrders().get(0);
		// Signing the HVZ entry adds USER2's signature. With two of two, the bank executes the
		// order at once, drops it from the pending list and records both signers in signing order.
		ds.sign(z);
		assertFalse(isPending("CIP"));
		List<StubOrder> done = bank.getUploads("CIP");
		assertEquals(id.getValue(), done.get(0).getOrderId());
		assertEquals(Arrays.asList("PARTNER/USER1", "PARTNER/USER2"), done.get(0).getSigners());

		// the other ways to sign: with the digest of the details, by partner, type and ID, and UZHNN
		byte[] digest = sha256(PAIN);
		// Each call uploads a fresh CIP order inline and signs it another way. With the first
		// order, that makes four executed orders and none pending.
		ds.sign(pending(second, "CIP", upload("CIP")), digest);
		ds.sign(new PartnerID("PARTNER"), new OrderType("CIP"), upload("CIP"), digest);
		ds.signWithUzhnn(new OrderType("CIP"), upload("CIP"), digest);
		assertFalse(isPending("CIP"));
		assertEquals(4, bank.getUploads("CIP").size());
	}

	@Test
	public void frenchFulWaitsForTheSecondSignature() throws Exception {
		// FUL is sent through FrenchTransfer with the two-signature rule set for the plain type.
		// nextChunk is called until it returns false, so the whole file has reached the bank.
		bank.setRequiredSignatures("FUL", 2);
		FileFormat sct = new FileFormat("pain.001.001.03");
		FrenchTransfer transfer = new FrenchTransfer(first);
		SendTransferState ts = transfer.sendFUL(new ByteArrayContentFactory(PAIN), "sct.xml", new FULOrderParams(sct),
			null, null, false);
		while (transfer.nextChunk(ts))
			;
		// Executed uploads are keyed by the full order type built from the file format, and the
		// list stays empty while only one signature is present.
		assertTrue(bank.getUploads(sct.getFullOrderType("FUL")).isEmpty());

		// The pending entry is found under the plain FUL type, carries the file format, and can be
		// signed with the locally computed digest.
		OrderDetails d = pending(second, "FUL", ts.getOrderID());
		assertEquals(sct.getValue(), d.getFileFormat().getValue());
		DistributedSignature ds = new DistributedSignature(second);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ds.fetchOrderFile(d, bos);
		assertArrayEquals(PAIN, bos.toByteArray());
		ds.sign(d, sha256(PAIN));
		List<StubOrder> done = bank.getUploads(sct.getFullOrderType("FUL"));
		assertEquals(Arrays.asList("PARTNER/USER1", "PARTNER/USER2"), done.get(0).getSigners());
	}

	@Test
	public void cancelledOrderIsNotExecuted() throws Exception {
		OrderID id = upload("CCC");
		// Cancelling with the digest of the uploaded data removes the order without ever executing
		// it.
		new DistributedSignature(second).cancel(pending(second, "CCC", id), sha256(PAIN));
		assertFalse(isPending("CCC"));
		assertTrue(bank.getUploads("CCC").isEmpty());
	}

	@Test
	public void wrongOrSecondSignatureOfAUserIsRefused() throws Exception {
		// Two refusals, each of which must leave the order pending. USER2 signing the digest of
		// other data fails verification. USER1 signing a second time gets
		// DuplicateSignatureException.
		OrderID id = upload("CCS");
		OrderDetails d = pending(second, "CCS", id);
		try {
			new DistributedSignature(second).sign(d, sha256("another order".getBytes(StandardCharsets.US_ASCII)));
			fail();
		} catch (SignatureVerificationFailedException e) {
			assertTrue(isPending("CCS"));
		}
		try {
			// USER1 signed with the upload already
			new DistributedSignature(first).sign(d, sha256(PAIN));
			fail();
		} catch (DuplicateSignatureException e) {
			assertTrue(isPending("CCS"));
		}
	}

	/** The SHA-256 digest A005 and A006 sign: over the data without CR, LF and Ctrl-Z */
	private static byte[] sha256(byte[] data) throws Exception {
		// Example: each CR LF at the end of PAIN's lines is dropped, and so would be any Ctrl-Z
		// byte (0x1a). The result therefore differs from a plain SHA-256 of PAIN, while the
		// fetched order data keeps those bytes.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (byte b : data)
			if (b != '\r' && b != '\n' && b != 0x1a)
				bos.write(b);
		return MessageDigest.getInstance("SHA-256").digest(bos.toByteArray());
	}
}
