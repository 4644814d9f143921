/*
 * Stand-in for a real EBICS bank server, for the tests and the example only (not part of the
 * library). The bank's side of the ebicsRequest transactions: uploads (decrypted, inflated, their
 * order signatures verified), downloads (deflated, encrypted for the user, in segments, ended by
 * the receipt) and HPD.
 */
package de.garvovio.stub;

import de.garvovio.ebics.schema.AnyElement;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.orders.DateRange;
import de.garvovio.ebics.schema.orders.OrderSignature;
import de.garvovio.ebics.schema.orders.PreValidationRequest;
import de.garvovio.ebics.schema.orders.UserSignatureData;
import de.garvovio.ebics.schema.request.BankPubKeyDigests;
import de.garvovio.ebics.schema.request.Body;
import de.garvovio.ebics.schema.request.DataTransfer;
import de.garvovio.ebics.schema.request.EbicsRequest;
import de.garvovio.ebics.schema.request.OrderDetails;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.Static;
import de.garvovio.ebics.schema.response.EbicsResponse;
import de.garvovio.ebics.schema.response.ResponseBody;
import de.garvovio.ebics.schema.response.ResponseHeader;
import de.garvovio.ebics.schema.response.ResponseMutableHeader;
import de.garvovio.ebics.schema.s001.OrderSignatureDataType;
import de.garvovio.ebics.schema.signature.Signature;
import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.DataEncryption;
import de.garvovio.ebics.schema.types.NumSegments;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.ReportText;
import de.garvovio.ebics.schema.types.ReturnCode;
import de.garvovio.ebics.schema.types.SegmentNumber;
import de.garvovio.ebics.schema.types.TransactionID;
import de.garvovio.ebics.schema.types.TransactionPhase;
import de.garvovio.ebics.security.EncryptionHandler;
import de.garvovio.util.HexTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.crypto.spec.SecretKeySpec;

/**
 * Answers each ebicsRequest by host ID and transaction phase. Initialisation authenticates the
 * system user, checks the business user, the nonce and the bank key digests, and then opens an
 * upload or a download. Later phases look the transaction up by the hex of its ID in a plain
 * in-memory map and hand it to the segment or receipt step. Uploads are gathered, decrypted,
 * inflated and signature-checked before the order is stored. Downloads are deflated, encrypted and
 * cut into segments up front, and every response is signed with the bank's authentication key
 * before it is returned.
 */
final class StubTransactions {
	private final StubBank bank;
	private final Map<String, Transaction> open = new HashMap<String, Transaction>();

	StubTransactions(StubBank bank) {
		this.bank = bank;
	}

	/** One upload or download between its initialisation and its last segment or receipt */
	private static final class Transaction {
		final TransactionID id = new TransactionID(StubBank.transactionKey());
		/** Authenticates and decrypts (the SystemID's user if given); business (UserID) gives the order */
		final StubUser user;
		StubUser business;
		final String orderType;
		final FileFormat fileFormat;
		final OrderID orderID;
		final String orderAttribute;
		final byte[] key;
		int numSegments;
		/** Upload: the signatures and the encrypted segments received so far */
		UserSignatureData signatures;
		PreValidationRequest preValidation;
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		int lastSegment;
		/** Download: the encrypted segments and what they hold */
		List<byte[]> segments;
		List<StubBank.Download> served;

		Transaction(StubUser user, OrderDetails details, OrderID orderID, byte[] key) {
			this.user = user;
			this.orderType = details.getOrderType().getValue();
			this.fileFormat = StubCustomerOrders.fileFormat(details);
			this.orderID = orderID;
			this.orderAttribute = details.getOrderAttribute().getValue();
			this.key = key;
		}
	}

	/** Answers the request, signed with the bank's authentication key */
	EbicsResponse process(EbicsRequest request, byte[] authenticated, byte[] signedInfo) throws Exception {
		ProtocolVersion pv = request.getVersion();
		TransactionPhase phase = request.getHeader().getMutable().getTransactionPhase();
		Static sh = request.getHeader().getStatic();
		EbicsResponse response;
		if (!bank.hostId.equals(sh.getHostID().getValue()))
			response = answer(pv, phase, ReturnCode.EBICS_UNKNOWN_HOSTID);
		else if (phase.equals(TransactionPhase.INITIALIZATION))
			response = initialise(request, authenticated, signedInfo);
		else {
			Transaction tx = open.get(HexTool.toHex(sh.getTransactionID().getValue()));
			ReturnCode rc = tx == null ? ReturnCode.EBICS_TX_UNKNOWN_TXID
				: bank.authenticate(tx.user, request.getAuthSignature(), authenticated, signedInfo);
			if (rc != null)
				response = answer(pv, phase, rc);
			else if (phase.equals(TransactionPhase.RECEIPT))
				response = receipt(pv, tx, request.getBody());
			else if (tx.signatures != null)
				response = uploadSegment(pv, tx, request);
			else
				response = downloadSegment(pv, tx, request);
		}
		return sign(response);
	}

	private EbicsResponse initialise(EbicsRequest request, byte[] authenticated, byte[] signedInfo) throws Exception {
		ProtocolVersion pv = request.getVersion();
		Static.Initialisation ini = request.getHeader().getStatic().getInitialisation();
		String partnerId = ini.getPartnerID().getValue();
		StubUser business = bank.user(partnerId, ini.getUserID().getValue());
		StubUser system = ini.getSystemID() == null ? business : bank.user(partnerId, ini.getSystemID().getValue());
		ReturnCode rc = bank.authenticate(system, request.getAuthSignature(), authenticated, signedInfo);
		if (rc == null && (business == null || !business.isReady()))
			rc = ReturnCode.EBICS_INVALID_USER_OR_USER_STATE;
		if (rc == null && !bank.freshNonce(ini.getNonce()))
			rc = ReturnCode.EBICS_TX_MESSAGE_REPLAY;
		if (rc == null && !knowsBankKeys(pv, ini.getBankPubKeyDigests()))
			rc = ReturnCode.EBICS_BANK_PUBKEY_UPDATE_REQUIRED;
		if (rc != null)
			return answer(pv, TransactionPhase.INITIALIZATION, rc);
		Body.InitialisationBody body = request.getBody().getInitialisationBody();
		if (body != null)
			return initialiseUpload(pv, system, business, ini, body.getDataTransfer(), body.getPreValidation());
		return initialiseDownload(pv, system, business, ini.getOrderDetails());
	}

	/** The digests the customer knows of the bank's keys must be those of its current keys */
	private boolean knowsBankKeys(ProtocolVersion pv, BankPubKeyDigests digests) throws Exception {
		boolean sha1 = pv.equals(ProtocolVersion.H002);
		return Arrays.equals(digests.getAuthentication().getValue(), StubCrypto.keyDigest(sha1, bank.getAuthenticationKey()))
			&& Arrays.equals(digests.getEncryption().getValue(), StubCrypto.keyDigest(sha1, bank.getEncryptionKey()));
	}

	/** Decrypts the transaction key with the bank's key and the signatures with it */
	private EbicsResponse initialiseUpload(ProtocolVersion pv, StubUser user, StubUser business, Static.Initialisation ini,
		DataTransfer dt, PreValidationRequest preValidation) throws Exception {
		DataEncryption de = dt.getDataEncryption();
		boolean e001 = pv.equals(ProtocolVersion.H002);
		if (!Arrays.equals(de.getEncryptionPubKeyDigest().getValue(), StubCrypto.keyDigest(e001, bank.getEncryptionKey())))
			return answer(pv, TransactionPhase.INITIALIZATION, ReturnCode.EBICS_INVALID_REQUEST_CONTENT);
		byte[] key = StubCrypto.rsaDecrypt(bank.encrKeys.getPrivate(), de.getTransactionKey().getValue());
		EncryptionHandler eh = EncryptionHandler.getInstance(e001 ? 1 : 2);
		dt.decrypt(eh, eh.getDecoded(key));
		OrderDetails details = ini.getOrderDetails();
		Transaction tx = new Transaction(user, details, bank.orderID(pv, details.getOrderID()), key);
		tx.business = business;
		tx.signatures = dt.getSignatureData(pv);
		tx.numSegments = ini.getNumSegments().intValue();
		if (StubDistributedSignature.signs(details))
			return answer(pv, tx, TransactionPhase.INITIALIZATION, null, null,
				bank.distributedSignature.sign(user, details, tx.signatures));
		tx.preValidation = preValidation;
		AuthenticatedReturnCode prc = bank.customerOrders.preValidate(user, preValidation);
		if (prc != null)
			return answer(pv, tx, TransactionPhase.INITIALIZATION, null, null, prc);
		AuthenticatedReturnCode brc = AuthenticatedReturnCode.EBICS_OK;
		if (tx.numSegments == 0)
			brc = complete(pv, tx, StubKeyOrders.noOrderData(tx.orderType));
		else
			open.put(HexTool.toHex(tx.id.getValue()), tx);
		return answer(pv, tx, TransactionPhase.INITIALIZATION, null, null, brc);
	}

	/** Appends the segment; after the last one the order is decrypted, inflated and checked */
	private EbicsResponse uploadSegment(ProtocolVersion pv, Transaction tx, EbicsRequest request) throws Exception {
		SegmentNumber sn = request.getHeader().getMutable().getSegmentNumber();
		if (sn == null || sn.intValue() != tx.lastSegment + 1 || sn.intValue() > tx.numSegments)
			return answer(pv, TransactionPhase.TRANSFER, ReturnCode.EBICS_TX_SEGMENT_NUMBER_EXCEEDED);
		tx.received.write(request.getBody().getInitialisationBody().getDataTransfer().getRawOrderData());
		tx.lastSegment = sn.intValue();
		AuthenticatedReturnCode brc = AuthenticatedReturnCode.EBICS_OK;
		if (tx.lastSegment == tx.numSegments) {
			open.remove(HexTool.toHex(tx.id.getValue()));
			int ev = pv.equals(ProtocolVersion.H002) ? 1 : 2;
			byte[] compressed = StubCrypto.decrypt(ev, tx.key, tx.received.toByteArray());
			brc = complete(pv, tx, new InflaterInputStream(new ByteArrayInputStream(compressed)).readAllBytes());
		}
		return answer(pv, tx, TransactionPhase.TRANSFER, sn, null, brc);
	}

	/**
	 * One order signature: who made it, its version and value. Under H002 an A004 signature is the
	 * 512-byte signature file: the version at 3, the signature at 11, the user ID at 139.
	 */
	static final class SignedBy {
		final String partnerId;
		final String userId;
		final int version;
		final byte[] value;

		SignedBy(EbicsElement e) {
			if (e instanceof OrderSignature) {
				byte[] file = ((OrderSignature) e).getValue();
				partnerId = ((OrderSignature) e).getPartnerID().getValue();
				userId = new String(file, 139, 8, StandardCharsets.US_ASCII).trim();
				version = file[3] - '0';
				value = Arrays.copyOfRange(file, 11, 139);
			} else {
				OrderSignatureDataType s = (OrderSignatureDataType) e;
				partnerId = s.getPartnerID().getValue();
				userId = s.getUserID().getValue();
				version = s.getSignatureVersion().getVersion();
				value = s.getSignatureValue();
			}
		}

		/** Whether it is a signature of this version, valid for the key over the content */
		boolean verifies(int version, RSAPublicKey key, byte[] content) {
			return this.version == version && StubCrypto.verifyOrderSignature(version, key, content, value);
		}
	}

	/**
	 * Checks one order signature against the signer's stored key and the content, and adds the
	 * signer ("partner/user") to signers; null when it passes.
	 */
	static AuthenticatedReturnCode verifySignature(StubBank bank, EbicsElement e, byte[] content, List<String> signers) {
		SignedBy s = new SignedBy(e);
		StubUser signer = bank.user(s.partnerId, s.userId);
		if (signer == null || !signer.isReady())
			return AuthenticatedReturnCode.EBICS_SIGNER_UNKNOWN;
		if (!s.verifies(signer.signatureVersion, signer.signatureKey, content))
			return AuthenticatedReturnCode.EBICS_SIGNATURE_VERIFICATION_FAILED;
		signers.add(s.partnerId + '/' + s.userId);
		return null;
	}

	/**
	 * Checks every order signature and keeps the order, pending while it has fewer signatures
	 * than the bank requires for its type.
	 */
	private AuthenticatedReturnCode complete(ProtocolVersion pv, Transaction tx, byte[] content) {
		StubOrder order = new StubOrder(tx.orderType, tx.fileFormat, tx.orderID == null ? null : tx.orderID.getValue(),
			tx.business.partnerId, tx.business.userId, tx.orderAttribute, content);
		AuthenticatedReturnCode prc = bank.customerOrders.checkDigests(order, tx.preValidation);
		if (prc != null)
			return prc;
		for (EbicsElement e : tx.signatures.getSignatures()) {
			AuthenticatedReturnCode src = verifySignature(bank, e, content, order.signers);
			if (src != null)
				return src;
		}
		AuthenticatedReturnCode krc = bank.keyOrders.execute(pv, order);
		if (krc != null)
			return krc;
		synchronized (bank) {
			(order.signers.size() < bank.getRequiredSignatures(tx.orderType) ? bank.pending : bank.orders).add(order);
		}
		return AuthenticatedReturnCode.EBICS_OK;
	}

	/** HPD from the bank's settings, any other type from what the bank holds for it */
	private EbicsResponse initialiseDownload(ProtocolVersion pv, StubUser user, StubUser business, OrderDetails details)
		throws Exception {
		byte[] content;
		List<StubBank.Download> served = null;
		DateRange range = null;
		if (details.getOrderType().getValue().equals("HPD")) {
			content = EbicsPrintStream.toByteArray(bank.hpd(pv));
		} else if (StubDistributedSignature.serves(details.getOrderType().getValue())) {
			content = bank.distributedSignature.download(pv, business, details);
			if (content == null)
				return answer(pv, null, TransactionPhase.INITIALIZATION, null, null,
					AuthenticatedReturnCode.EBICS_NO_DOWNLOAD_DATA_AVAILABLE);
		} else if (StubCustomerOrders.serves(details.getOrderType().getValue())) {
			content = bank.customerOrders.download(pv, business, details);
		} else {
			range = StubCustomerOrders.dateRange(details);
			Date start = range == null ? null : range.getStart().getDate();
			Date end = range == null ? null : new Date(range.getEnd().getDate().getTime() + 24 * 3600 * 1000L);
			served = bank.getDownloads(StubCustomerOrders.orderKey(details), start, end);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			for (StubBank.Download d : served)
				bos.write(d.content);
			content = bos.toByteArray();
			if (served.isEmpty())
				return answer(pv, null, TransactionPhase.INITIALIZATION, null, null,
					AuthenticatedReturnCode.EBICS_NO_DOWNLOAD_DATA_AVAILABLE);
		}
		Transaction tx = new Transaction(user, details, null, StubBank.transactionKey());
		// what a download by date range gets stays new
		tx.served = range == null ? served : null;
		byte[] data = StubCrypto.encrypt(user.encryptionVersion, tx.key, StubBank.deflate(content));
		tx.segments = new ArrayList<byte[]>();
		for (int i = 0; i < data.length || i == 0; i += StubBank.SEGMENT_SIZE)
			tx.segments.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + StubBank.SEGMENT_SIZE)));
		tx.numSegments = tx.segments.size();
		open.put(HexTool.toHex(tx.id.getValue()), tx);
		EncryptionHandler eh = EncryptionHandler.getInstance(user.encryptionVersion);
		DataTransfer dt = new DataTransfer();
		dt.encrypt(eh, user.encryptionKey, null, new SecretKeySpec(tx.key, user.encryptionVersion == 1 ? "DESede" : "AES"));
		dt.setRawOrderData(tx.segments.get(0));
		return answer(pv, tx, TransactionPhase.INITIALIZATION, new SegmentNumber(1, tx.numSegments == 1), dt,
			AuthenticatedReturnCode.EBICS_OK);
	}

	private EbicsResponse downloadSegment(ProtocolVersion pv, Transaction tx, EbicsRequest request) {
		SegmentNumber sn = request.getHeader().getMutable().getSegmentNumber();
		if (sn == null || sn.intValue() < 1 || sn.intValue() > tx.numSegments)
			return answer(pv, TransactionPhase.TRANSFER, ReturnCode.EBICS_TX_SEGMENT_NUMBER_EXCEEDED);
		DataTransfer dt = new DataTransfer();
		dt.setRawOrderData(tx.segments.get(sn.intValue() - 1));
		return answer(pv, tx, TransactionPhase.TRANSFER, new SegmentNumber(sn.intValue(), sn.intValue() == tx.numSegments),
			dt, AuthenticatedReturnCode.EBICS_OK);
	}

	/** A positive receipt marks what the download held as fetched */
	private EbicsResponse receipt(ProtocolVersion pv, Transaction tx, Body body) {
		if (body.getTransferReceipt() == null || tx.segments == null)
			return answer(pv, TransactionPhase.RECEIPT, ReturnCode.EBICS_INVALID_REQUEST);
		open.remove(HexTool.toHex(tx.id.getValue()));
		boolean positive = body.getTransferReceipt().getReceiptCode().intValue() == 0;
		if (positive && tx.served != null)
			synchronized (bank) {
				for (StubBank.Download d : tx.served)
					d.delivered = true;
			}
		ResponseMutableHeader mutable = new ResponseMutableHeader(TransactionPhase.RECEIPT, null,
			positive ? ReturnCode.EBICS_DOWNLOAD_POSTPROCESS_DONE : ReturnCode.EBICS_DOWNLOAD_POSTPROCESS_SKIPPED,
			report(positive ? ReturnCode.EBICS_DOWNLOAD_POSTPROCESS_DONE : ReturnCode.EBICS_DOWNLOAD_POSTPROCESS_SKIPPED));
		return new EbicsResponse(pv, new ResponseHeader(new ResponseHeader.StaticHeader(tx.id, null), mutable),
			new ResponseBody(null, AuthenticatedReturnCode.EBICS_OK));
	}

	private static ReportText report(ReturnCode code) {
		return ReportText.getReportFor(Locale.getDefault(), code);
	}

	/** A technical error: the code in the header, nothing else */
	private static EbicsResponse answer(ProtocolVersion pv, TransactionPhase phase, ReturnCode code) {
		ResponseMutableHeader mutable = new ResponseMutableHeader(phase, null, code, report(code));
		return new EbicsResponse(pv, new ResponseHeader(new ResponseHeader.StaticHeader(), mutable),
			new ResponseBody(null, AuthenticatedReturnCode.EBICS_OK));
	}

	private static EbicsResponse answer(ProtocolVersion pv, Transaction tx, TransactionPhase phase, SegmentNumber sn,
		DataTransfer dt, AuthenticatedReturnCode bodyCode) {
		ResponseMutableHeader mutable = new ResponseMutableHeader(phase, sn, ReturnCode.EBICS_OK, report(ReturnCode.EBICS_OK));
		if (tx != null && pv.getVersion() >= 4)
			mutable.setOrderID(tx.orderID);
		ResponseHeader.StaticHeader sh = tx == null ? new ResponseHeader.StaticHeader()
			: new ResponseHeader.StaticHeader(tx.id,
				phase.equals(TransactionPhase.INITIALIZATION) && tx.segments != null ? new NumSegments(tx.numSegments) : null);
		return new EbicsResponse(pv, new ResponseHeader(sh, mutable), new ResponseBody(dt, bodyCode));
	}

	/** X001/X002 signature of the bank over the authenticated elements of its response */
	private EbicsResponse sign(EbicsResponse response) throws Exception {
		int av = response.getVersion().equals(ProtocolVersion.H002) ? 1 : 2;
		Signature signature = new Signature(AuthenticationVersion.getInstance(av),
			StubCrypto.hash(av == 1, canonical(response, false)));
		response.setAuthSignature(signature);
		signature.setSignatureValue(StubCrypto.signAuthentication(av, bank.authKeys.getPrivate(), canonical(response, true)));
		return response;
	}

	private static byte[] canonical(EbicsResponse response, boolean signedInfo) throws Exception {
		StubCrypto.Canonical c = new StubCrypto.Canonical(signedInfo);
		EbicsHandler handler = new EbicsHandler(AnyElement.PARSER);
		handler.setSignatureHandler(c);
		handler.parse(new ByteArrayInputStream(StubBank.toBytes(response)));
		return c.bytes();
	}
}
