/*
 * Builds H004 requests for four phases and runs each through roundTrip: upload initialisation, a
 * transfer segment, download initialisation and a receipt. Each test then checks the parsed copy
 * field by field. setUp fills the shared NONCE and TX_ID arrays and creates one RSA bank key
 * before any test runs. initialisation() hashes that key for the encryption digest, and the upload
 * test encrypts with it. One test stands apart and checks only how a TimeStamp with a fixed offset
 * is printed.
 */
package de.garvovio.ebics.schema.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.garvovio.bcs.core.YYMMDD;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.EbicsSignatureContentHandler;
import de.garvovio.ebics.schema.orders.DateRange;
import de.garvovio.ebics.schema.orders.PreValidationRequest;
import de.garvovio.ebics.schema.orders.StandardOrderParams;
import de.garvovio.ebics.schema.orders.TransferReceipt;
import de.garvovio.ebics.schema.orders.UserSignatureData;
import de.garvovio.ebics.schema.s001.OrderSignatureDataType;
import de.garvovio.ebics.schema.signature.Signature;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.DataDigest;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.Nonce;
import de.garvovio.ebics.schema.types.NumSegments;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.ReceiptCode;
import de.garvovio.ebics.schema.types.SecurityMedium;
import de.garvovio.ebics.schema.types.SegmentNumber;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.ebics.schema.types.TransactionID;
import de.garvovio.ebics.schema.types.TransactionPhase;
import de.garvovio.ebics.schema.types.UserID;
import de.garvovio.ebics.schema.types.XMLDate;
import de.garvovio.ebics.security.AuthenticationHandler;
import de.garvovio.ebics.security.EncryptionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The four kinds of ebicsRequest the client sends, printed and parsed back.
 */
public class EbicsRequestTest {

	static final ProtocolVersion H004 = ProtocolVersion.H004;
	/**
	 * NONCE becomes 0xA0 to 0xAF and TX_ID becomes 0 to 15 in setUp, so the two 16-byte values can
	 * never be mistaken for each other in an assertion.
	 */
	static final byte[] NONCE = new byte[16];
	static final byte[] TX_ID = new byte[16];
	/**
	 * Only the public half of the generated pair is kept, so the upload test can encrypt for the
	 * bank but nothing here can decrypt.
	 */
	static RSAPublicKey bankKey;

	@BeforeClass
	public static void setUp() throws Exception {
		// The arrays are final but their contents are not; this loop must run before any test
		// reads them, which @BeforeClass guarantees.
		for (int i = 0; i < 16; i++) {
			NONCE[i] = (byte) (0xA0 + i);
			TX_ID[i] = (byte) i;
		}
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		bankKey = (RSAPublicKey) kpg.generateKeyPair().getPublic();
	}

	/**
	 * Signs the request with the digest of its authenticated parts (the signature value is a
	 * dummy), prints it and parses it back; the digest over the parsed XML must be the same.
	 */
	static EbicsRequest roundTrip(EbicsRequest request) throws Exception {
		// The first pass prints the request while it is still unsigned, only to get the digest
		// over the elements marked authenticate="true".
		EbicsSignatureContentHandler digester = new EbicsSignatureContentHandler();
		new EbicsPrintStream(digester).printOut(request);
		byte[] digest = digester.digest().digest();
		// The digest is real but the signature value is 256 zero bytes, the length of a 2048-bit
		// RSA signature; nothing verifies it, only its length is checked after parsing.
		Signature signature = new Signature(AuthenticationVersion.X002, digest);
		signature.setSignatureValue(new byte[256]);
		request.setAuthSignature(signature);

		// The second pass prints the signed request to bytes; that output is parsed below.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new EbicsPrintStream(bos).printOut(request);
		String xml = new String(bos.toByteArray(), StandardCharsets.UTF_8);
		// Plain text checks on the printed XML: the default namespace, the header marked for
		// authentication, and the Reference URI that selects exactly those marked elements.
		assertTrue(xml, xml.contains("<ebicsRequest xmlns=\"urn:org:ebics:H004\""));
		assertTrue(xml, xml.contains("<header authenticate=\"true\">"));
		assertTrue(xml, xml.contains("<ds:Reference URI=\"#xpointer(//*[@authenticate='true'])\">"));
		// The parser takes an empty request of the same version as its template, and the digesting
		// handler sees the XML as it is read back.
		EbicsHandler handler = new EbicsHandler(new EbicsRootParser(H004.getNamespace(), new EbicsRequest(H004, null, null)));
		EbicsSignatureContentHandler check = new EbicsSignatureContentHandler();
		handler.setSignatureHandler(check);
		EbicsRequest parsed = (EbicsRequest) handler.parse(new ByteArrayInputStream(bos.toByteArray()));
		// The digest recomputed while parsing must equal the one from before signing, so adding
		// the AuthSignature must not change the authenticated content, and printing and parsing
		// must agree on it.
		assertArrayEquals(digest, check.digest().digest());
		assertArrayEquals(digest, parsed.getAuthSignature().getDigestValue());
		assertEquals(Signature.RSA_SHA256, parsed.getAuthSignature().getSignatureMethod());
		assertEquals(256, parsed.getAuthSignature().getSignatureValue().length);
		assertEquals(H004, parsed.getVersion());
		// Every request built in this class uses the host ID EBIXHOST, so roundTrip can check it
		// for all of them.
		assertEquals("EBIXHOST", parsed.getHeader().getStatic().getHostID().getValue());
		return parsed;
	}

	/**
	 * Builds the static header for an initialisation phase with the shared nonce, the current
	 * time, a fixed partner and user, and a null system ID. The authentication digest is taken
	 * over 32 zero bytes, while the encryption digest is the real hash of bankKey, which
	 * uploadInitialisation compares after parsing.
	 */
	static Static initialisation(OrderType orderType, OrderAttribute attribute, EbicsElement orderParams) {
		Static.Initialisation ini = new Static.Initialisation(new Nonce(NONCE), new TimeStamp(new Date()),
				new PartnerID("PARTNER1"), new UserID("USER1"), null, new Product("Security", Locale.ENGLISH, null),
				new OrderDetails(orderType, null, attribute, orderParams),
				new SecurityMedium("0000"));
		ini.setBankPubKeyDigests(new BankPubKeyDigests(
				AuthenticationHandler.X002.createPubKeyDigest(new byte[32]),
				EncryptionHandler.E002.createPubKeyDigest(EncryptionHandler.E002.getHash(bankKey))));
		return new Static(new HostID("EBIXHOST"), ini);
	}

	@Test
	public void uploadInitialisation() throws Exception {
		// An upload: order type CCT with attribute OZHNN, announced as two segments.
		Static sh = initialisation(new OrderType("CCT"), OrderAttribute.OZHNN, new StandardOrderParams(null));
		sh.getInitialisation().setNumSegments(new NumSegments(2));
		UserSignatureData usd = new UserSignatureData(H004);
		// One order signature whose value is 256 zero bytes; it is only carried through printing
		// and parsing, never verified.
		usd.getSignatures().add(new OrderSignatureDataType(SignatureVersion.A005, new byte[256],
				new PartnerID("PARTNER1"), new UserID("USER1")));
		DataTransfer dt = new DataTransfer();
		dt.setSignatureData(usd);
		// The signature data is encrypted for bankKey; after parsing only isEncrypted can be
		// checked, because no private key exists here to decrypt it.
		dt.encrypt(EncryptionHandler.E002, bankKey, null, null);
		PreValidationRequest pv = new PreValidationRequest();
		// A pre-validation digest of 32 zero bytes tagged A005, so the body holds both a
		// pre-validation part and a data transfer.
		pv.getDataDigests().add(new DataDigest(new byte[32], SignatureVersion.A005));
		EbicsRequest back = roundTrip(new EbicsRequest(H004,
				new Header(sh, new Mutable(TransactionPhase.INITIALIZATION, null)),
				new Body(new Body.InitialisationBody(pv, dt))));

		Static.Initialisation ini = back.getHeader().getStatic().getInitialisation();
		assertArrayEquals(NONCE, back.getNonce().getValue());
		assertEquals("PARTNER1", ini.getPartnerID().getValue());
		assertEquals("USER1", ini.getUserID().getValue());
		// The system ID was passed as null and must still be absent after the round trip.
		assertNull(ini.getSystemID());
		assertEquals(Locale.ENGLISH, ini.getProduct().getLocale());
		assertEquals(new OrderType("CCT"), ini.getOrderDetails().getOrderType());
		assertEquals(2, ini.getNumSegments().intValue());
		assertArrayEquals(EncryptionHandler.E002.getHash(bankKey), ini.getBankPubKeyDigests().getEncryption().getValue());
		assertEquals(TransactionPhase.INITIALIZATION, back.getHeader().getMutable().getTransactionPhase());
		Body.InitialisationBody body = back.getBody().getInitialisationBody();
		assertEquals(1, body.getPreValidation().getDataDigests().size());
		assertTrue(body.getDataTransfer().isEncrypted());
		// An initialisation body and a transfer receipt exclude each other in Body, so the receipt
		// must be null here.
		assertNull(back.getBody().getTransferReceipt());
	}

	@Test
	public void transfer() throws Exception {
		DataTransfer dt = new DataTransfer();
		// In the transfer phase the order data is set raw and unencrypted, so it can be compared
		// byte for byte after parsing.
		dt.setRawOrderData(new byte[] { 1, 2, 3 });
		// Transfer and receipt headers carry the transaction ID instead of an Initialisation,
		// which is why these requests have no nonce.
		EbicsRequest back = roundTrip(new EbicsRequest(H004,
				new Header(new Static(new HostID("EBIXHOST"), new TransactionID(TX_ID)),
						new Mutable(TransactionPhase.TRANSFER, new SegmentNumber(2, true))),
				new Body(new Body.InitialisationBody(null, dt))));

		assertNull(back.getNonce());
		assertArrayEquals(TX_ID, back.getHeader().getStatic().getTransactionID().getValue());
		SegmentNumber sn = back.getHeader().getMutable().getSegmentNumber();
		assertEquals(2, sn.intValue());
		assertTrue(sn.isLastSegment());
		Body.InitialisationBody body = back.getBody().getInitialisationBody();
		assertNull(body.getPreValidation());
		assertArrayEquals(new byte[] { 1, 2, 3 }, body.getDataTransfer().getRawOrderData());
	}

	@Test
	public void downloadInitialisation() throws Exception {
		TimeZone utc = TimeZone.getTimeZone("UTC");
		// YYMMDD takes milliseconds and a zone: 0 is the epoch and 86400000 (24*60*60*1000) is
		// exactly one day later in UTC. The string form of that end date is checked below.
		DateRange range = new DateRange(new XMLDate(new YYMMDD(0, utc)), new XMLDate(new YYMMDD(86400000L, utc)));
		EbicsRequest back = roundTrip(new EbicsRequest(H004,
				new Header(initialisation(OrderType.HPD, OrderAttribute.DZHNN, new StandardOrderParams(range)),
						new Mutable(TransactionPhase.INITIALIZATION, null)),
				new Body()));

		assertArrayEquals(NONCE, back.getNonce().getValue());
		OrderDetails od = back.getHeader().getStatic().getInitialisation().getOrderDetails();
		assertEquals(OrderType.HPD, od.getOrderType());
		assertEquals("1970-01-02", ((StandardOrderParams) od.getOrderParams()).getDateRange().getEnd().toString());
		assertNull(back.getHeader().getMutable().getSegmentNumber());
		assertNull(back.getBody().getInitialisationBody());
		assertNull(back.getBody().getTransferReceipt());
	}

	/** A time stamp west of UTC keeps its whole offset */
	@Test
	public void timeStampWestOfUtc() throws Exception {
		// At GMT-05:00 the epoch falls five hours earlier in local time, at 19:00 on the previous
		// day; the printed value must keep the full -05:00 offset.
		TimeStamp ts = new TimeStamp(new Date(0));
		ts.setTimeZone(TimeZone.getTimeZone("GMT-05:00"));
		String printed = new String(EbicsPrintStream.toByteArray("Timestamp", ts), StandardCharsets.UTF_8);
		assertTrue(printed, printed.contains("1969-12-31T19:00:00.000-05:00"));
	}

	@Test
	public void receipt() throws Exception {
		EbicsRequest back = roundTrip(new EbicsRequest(H004,
				new Header(new Static(new HostID("EBIXHOST"), new TransactionID(TX_ID)),
						new Mutable(TransactionPhase.RECEIPT, null)),
				new Body(new TransferReceipt(new ReceiptCode(false)))));

		assertNull(back.getNonce());
		assertEquals(TransactionPhase.RECEIPT, back.getHeader().getMutable().getTransactionPhase());
		assertEquals(1, back.getBody().getTransferReceipt().getReceiptCode().intValue());
		assertNull(back.getBody().getInitialisationBody());
	}
}
