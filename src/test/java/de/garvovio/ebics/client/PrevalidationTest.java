/*
 * Tests FileTransfer's prevalidation. Before an upload, the bank gets a prevalidation request
 * holding the SHA-256 digest of the order data and, when a PreValidationSupplier is set or
 * registered for the order type, the accounts that supplier names. The bank checks those accounts
 * against the ones registered for the partner and refuses the upload otherwise. Further tests
 * upload deflated content with a signature and digests the caller made, through sendFile's stream
 * form and nextChunk. The deflate and signature helpers are package-visible and are reused by
 * FrenchTransferTest.
 */
package de.garvovio.ebics.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.garvovio.ebics.schema.orders.PreValidationAccountAuth;
import de.garvovio.ebics.schema.orders.PreValidationRequest;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.response.SignatureVerificationFailedException;
import de.garvovio.ebics.schema.types.AccountNumber;
import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;
import de.garvovio.ebics.schema.types.BankCode;
import de.garvovio.ebics.schema.types.DataDigest;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.stub.StubBank;
import de.garvovio.stub.StubOrder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Prevalidation of uploads, and uploads of compressed content with signatures the caller made */
public class PrevalidationTest {

	private static final byte[] ORDER = "<Document>credit transfer</Document>".getBytes(StandardCharsets.US_ASCII);
	private static final String IBAN = "DE02120300000000202051";
	private static final String BIC = "BYLADEM1001";

	private static StubBank bank;
	private static EbicsSession session;

	@BeforeClass
	public static void startBank() throws Exception {
		bank = StubBankFixture.startBank();
		// Registers IBAN and BIC as an account of VPARTNER, the session's partner; supplied
		// accounts are checked against this.
		bank.getCustomerOrders().addAccount("VPARTNER", "ACC1", IBAN, BIC, "Muster GmbH");
		session = StubBankFixture.readySession(bank, "VPARTNER", "VUSER", SignatureVersion.A005, ProtocolVersion.H004);
	}

	@AfterClass
	public static void stopBank() {
		bank.stop();
	}

	/** Reads the plain order data and names one account of the order */
	public static class AccountSupplier implements PreValidationSupplier {
		/**
		 * Package-visible, so tests can read back the plain bytes FileTransfer wrote to the
		 * supplier.
		 */
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		private final String iban;

		/**
		 * Defaults to the registered IBAN, so an instance made from the class alone names an
		 * account the bank accepts.
		 */
		public AccountSupplier() {
			this(IBAN);
		}

		AccountSupplier(String iban) {
			this.iban = iban;
		}

		public void reset() {
			// Empties data, so later writes start from nothing.
			data.reset();
		}

		public void write(byte[] b, int off, int len) {
			data.write(b, off, len);
		}

		public PreValidationRequest getPrevalidationRequest() {
			BankCode bic = new BankCode(BIC);
			bic.setInternational(true);
			PreValidationRequest request = new PreValidationRequest();
			// One account entry with the fixed BIC and no digest. The bank's record still carries
			// the digest, so FileTransfer adds it itself.
			request.getAccountAuthorisation().add(new PreValidationAccountAuth(new AccountNumber(iban, true), bic));
			return request;
		}
	}

	static byte[] sha256(byte[] data) throws Exception {
		// SHA-256 is the digest these tests pair with A005, both in DataDigest and in signatures.
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	static byte[] deflate(byte[] data) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(bos);
		dos.write(data);
		// close finishes the deflater and writes its last block; reading bos before that would
		// give cut-off data.
		dos.close();
		return bos.toByteArray();
	}

	/** The session user's A005 signature of data without CR, LF and Ctrl-Z, made beforehand */
	static UserSignature signature(EbicsSession session, byte[] data) throws Exception {
		EbicsUserImpl user = (EbicsUserImpl) session.businessUser;
		// The digest is signed ahead of the upload. ORDER and RELEVE hold no CR, LF or Ctrl-Z, so
		// their raw bytes already are the data the signature must cover.
		return new UserSignature(session.getPartnerID(), session.getBusinessUserID(), user.getSignatureVersion(),
			user.sign(sha256(data), null, null, null));
	}

	private static PreValidationRequest preValidationOf(String orderType) {
		// The prevalidation recorded for the first upload of the type. Each test uses a fresh
		// type, so that upload is the test's own.
		return bank.getCustomerOrders().getPreValidation(bank.getUploads(orderType).get(0));
	}

	@Test
	public void supplierOfTheTransfer() throws Exception {
		AccountSupplier supplier = new AccountSupplier();
		FileTransfer transfer = new FileTransfer(session);
		transfer.setPrevalidationSupplier(supplier);
		transfer.sendFile(ORDER, new OrderType("CCT"), null, false);

		// The supplier saw the whole plain order, not a compressed form.
		assertArrayEquals(ORDER, supplier.data.toByteArray());
		PreValidationRequest checked = preValidationOf("CCT");
		assertArrayEquals(sha256(ORDER), checked.getDataDigest(SignatureVersion.A005).getValue());
		assertEquals(IBAN, checked.getAccountAuthorisation().get(0).getAccountNumber().getValue());
	}

	@Test
	public void registeredSupplierAndGlobalPrevalidation() throws Exception {
		// The registration is static and stays in place for every later FileTransfer.
		FileTransfer.addPrevalidationSupplier(new OrderType("CCU"), AccountSupplier.class);
		FileTransfer.setGlobalPrevalidation(true);
		FileTransfer transfer;
		try {
			transfer = new FileTransfer(session);
		} finally {
			// The flag is cleared right after construction. The CCV upload below still
			// prevalidates, so the setting takes effect when the FileTransfer is made.
			FileTransfer.setGlobalPrevalidation(false);
		}
		transfer.sendFile(ORDER, new OrderType("CCU"), null, false);
		// no supplier for this type: the digests alone
		transfer.sendFile(ORDER, new OrderType("CCV"), null, false);

		assertEquals(IBAN, preValidationOf("CCU").getAccountAuthorisation().get(0).getAccountNumber().getValue());
		// Without a supplier, the request carries no accounts, only the digest.
		assertTrue(preValidationOf("CCV").getAccountAuthorisation().isEmpty());
		assertArrayEquals(sha256(ORDER), preValidationOf("CCV").getDataDigest(SignatureVersion.A005).getValue());
	}

	@Test
	public void accountOfAnotherPartnerIsRefused() throws Exception {
		FileTransfer transfer = new FileTransfer(session);
		// This IBAN is not registered for VPARTNER.
		transfer.setPrevalidationSupplier(new AccountSupplier("DE89370400440532013000"));
		try {
			transfer.sendFile(ORDER, new OrderType("CCW"), null, false);
			fail();
		} catch (EbicsException e) {
			// The bank refuses with this return code, and nothing is stored.
			assertEquals(AuthenticatedReturnCode.EBICS_ACCOUNT_AUTHORISATION_FAILED.getValue(), e.getReturnCode().getValue());
			assertTrue(bank.getUploads("CCW").isEmpty());
		}
	}

	@Test
	public void suppliedSignatureAndCompressedContent() throws Exception {
		byte[] zip = deflate(ORDER);
		PreValidationRequest digests = new PreValidationRequest();
		digests.getDataDigests().add(new DataDigest(sha256(ORDER), SignatureVersion.A005));
		FileTransfer transfer = new FileTransfer(session);
		// The stream holds the deflated bytes and the length is their size, while the signature
		// and digests are over the plain ORDER.
		SendTransferState ts = transfer.sendFile(new ByteArrayInputStream(zip), zip.length, new OrderType("CDS"), null,
			new UserSignature[] { signature(session, ORDER) }, false, digests);
		while (transfer.nextChunk(ts))
			;

		StubOrder order = bank.getUploads("CDS").get(0);
		// The bank stores the inflated content, which equals ORDER.
		assertArrayEquals(ORDER, order.getContent());
		assertEquals(ts.getOrderID().getValue(), order.getOrderId());
		assertEquals(Arrays.asList("VPARTNER/VUSER"), order.getSigners());
		assertArrayEquals(sha256(ORDER), preValidationOf("CDS").getDataDigest(SignatureVersion.A005).getValue());
	}

	@Test
	public void digestOfOtherDataIsRefused() throws Exception {
		byte[] zip = deflate(ORDER);
		PreValidationRequest digests = new PreValidationRequest();
		// The digest is of other bytes, while the signature and content are of ORDER.
		digests.getDataDigests().add(new DataDigest(sha256("other".getBytes(StandardCharsets.US_ASCII)), SignatureVersion.A005));
		FileTransfer transfer = new FileTransfer(session);
		SendTransferState ts = transfer.sendFile(new ByteArrayInputStream(zip), zip.length, new OrderType("CDT"), null,
			new UserSignature[] { signature(session, ORDER) }, false, digests);
		try {
			// The refusal comes during the chunk loop rather than from sendFile, and nothing is
			// filed.
			while (transfer.nextChunk(ts))
				;
			fail();
		} catch (SignatureVerificationFailedException e) {
			assertTrue(bank.getUploads("CDT").isEmpty());
		}
	}
}
