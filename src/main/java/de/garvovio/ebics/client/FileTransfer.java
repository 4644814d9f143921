package de.garvovio.ebics.client;

import de.garvovio.bcs.core.YYMMDD;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.orders.DateRange;
import de.garvovio.ebics.schema.orders.PreValidationRequest;
import de.garvovio.ebics.schema.orders.StandardOrderParams;
import de.garvovio.ebics.schema.orders.TransferReceipt;
import de.garvovio.ebics.schema.orders.UserSignatureData;
import de.garvovio.ebics.schema.request.BankPubKeyDigests;
import de.garvovio.ebics.schema.request.Body;
import de.garvovio.ebics.schema.request.DataTransfer;
import de.garvovio.ebics.schema.request.EbicsRequest;
import de.garvovio.ebics.schema.request.Header;
import de.garvovio.ebics.schema.request.Mutable;
import de.garvovio.ebics.schema.request.OrderAttribute;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.request.Static;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.response.EbicsResponse;
import de.garvovio.ebics.schema.response.ResponseMutableHeader;
import de.garvovio.ebics.schema.types.DataDigest;
import de.garvovio.ebics.schema.types.NumSegments;
import de.garvovio.ebics.schema.types.ReceiptCode;
import de.garvovio.ebics.schema.types.ReturnCode;
import de.garvovio.ebics.schema.types.SecurityMedium;
import de.garvovio.ebics.schema.types.SegmentNumber;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.schema.types.TransactionPhase;
import de.garvovio.ebics.schema.types.XMLDate;
import de.garvovio.ebics.security.EncryptionHandler;
import de.garvovio.io.ByteArrayContentFactory;
import de.garvovio.io.ContentFactory;
import de.garvovio.io.IteratingFileInputStream;
import de.garvovio.util.HexTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.InflaterInputStream;

import javax.crypto.spec.SecretKeySpec;

/**
 * Client side of EBICS uploads and downloads. A transfer starts with one initialisation request,
 * then runs one request per call to nextChunk until it returns false.
 */
public class FileTransfer {
	private static final String CLASSNAME = FileTransfer.class.getName();
	private static final Logger LOGGER = Logger.getLogger(CLASSNAME);
	
	protected final EbicsSession session;
	private File workDir;
	private PreValidationSupplier prevalidationSupplier;
	private boolean usePrevalidation = false;
	/**
	 * Registry shared by all instances and keyed by the order type's string value. Registering the
	 * same order type again replaces the earlier class.
	 */
	private static HashMap<String, Class<? extends PreValidationSupplier>> SUPPLIERS = new HashMap<String, Class<? extends PreValidationSupplier>>();
	private static boolean PREVALIDATION = false;
	
	static {
		// Read once when the class loads, so setting the system property later has no effect.
		PREVALIDATION = Boolean.getBoolean(CLASSNAME + ".prevalidation"); // Defaults to false anyway
	}

	public FileTransfer(EbicsSession session) {
		this.session = session;
		this.workDir = new File(System.getProperty("java.io.tmpdir"));
		// Takes a snapshot of the global flag. A later setGlobalPrevalidation call does not change
		// instances that already exist.
		this.usePrevalidation = PREVALIDATION;
	}
	
	
	/**
	 * Sets the work directory, that will be used for temporary files. This defaults
	 * to the System property <code>java.io.tmpdir</code> on startup.
	 * <p>
	 * You may be interested in making this function not public within your own
	 * subclass
	 * </p>
	 * @param workDir The work directory
	 */
	public void setWorkDir(File workDir) {
		this.workDir = workDir;
	}
	
	
	public boolean isUsePrevalidation() {
		return this.usePrevalidation;
	}
	
	
	/**
	 * Enables PreValidation if the bank parameters
	 * announce support for it, disables it otherwise.
	 */
	public void setUsePrevalidation() throws IOException, EbicsException {
		this.usePrevalidation = session.getBankParameters().getProtocolParams().isPreValidation();
	}
	
	
	public void setUsePrevalidation(boolean usePrevalidation) {
		this.usePrevalidation = usePrevalidation;
	}
	
	
	/**
	 * Provides this instance with a {@link PreValidationSupplier} that will
	 * be used to compute GDDs.
	 * @param supplier
	 * @see #PREVALIDATION
	 */
	public void setPrevalidationSupplier(PreValidationSupplier supplier) {
		this.prevalidationSupplier = supplier;
		// Setting a supplier turns prevalidation on, and passing null turns it off, whatever was
		// set before.
		this.usePrevalidation = supplier != null;
	}
	
	
	/**
	 * Associates an {@link OrderType} with a {@link PreValidationSupplier} implementation.
	 * Instances of this type will then be created by the {@link #sendFile(ContentFactory, String, OrderType, OrderID, EbicsBusinessUser[], boolean) }
	 * method as required.
	 * @param orderType the order type
	 * @param supplier the supplier implementation
	 */
	public static void addPrevalidationSupplier(OrderType orderType, Class<? extends PreValidationSupplier> supplier) {
		SUPPLIERS.put(orderType.getValue(), supplier);
	}
	
	
	/**
	 * Statically set the PREVALIDATION flag. Must be set before calling the constructor.
	 */
	public static void setGlobalPrevalidation(boolean prevalidation) {
		PREVALIDATION = prevalidation;
	}
	

	/**
	 * Sends a file to the EBICS server. This is a convenient wrapper around {@link #sendFile(ContentFactory, String, OrderType, OrderID, EbicsBusinessUser[], boolean)}
	 * that takes a byte array as input and transfers all chunks.
	 * 
	 * @param content the content to transfer
	 * @param orderType the order type describing the operation
	 * @param signers the signatories of this order. If <code>null</code>, the default business user will sign.
	 * @param onlyTransport specify <code>true</code> if this file should only be transported. Specify <code>false</code> if changing of files is allowed.
	 * @return the order id of the transfer
	 * @throws IOException
	 * @throws EbicsException
	 */
	public OrderID sendFile(byte[] content, OrderType orderType, EbicsBusinessUser[] signers, boolean onlyTransport) throws IOException, EbicsException {
		// Drains every chunk before returning, so the whole transfer finishes inside this call.
		SendTransferState ts = sendFile(new ByteArrayContentFactory(content), "memory", orderType, null, signers, onlyTransport);
		while (nextChunk(ts))
			;
		return ts.getOrderID();
	}

	
	/**
	 * Sends a file to the EBICS server.
	 * 
	 * @param in a stream containing plain text content data
	 * @param zipLength length of the compressed content stream
	 * @param orderType the order type describing the operation
	 * @param orderID optional orderID, if the transfer shall be a continuation of prior one
	 * @param signatures the signatures of this order.
	 * @param onlyTransport specify <code>true</code> if this file should only be transported. Specify <code>false</code> if changing of files is allowed.
	 * @param preValidationRequest optional bulk prevalidation XML element
	 * @throws IOException
	 * @throws EbicsException
	 */
	public SendTransferState sendFile(InputStream in, long zipLength, OrderType orderType, OrderID orderID, 
			UserSignature[] signatures, boolean onlyTransport,
			PreValidationRequest preValidationRequest) throws IOException, EbicsException {
		return sendFileIntern(in, zipLength, orderType, orderID, signatures, onlyTransport, preValidationRequest, new StandardOrderParams(null));
	}


	/**
	 * Stream variant: the caller supplies ready-made signatures and compressed content of length
	 * zipLength, so nothing is hashed or signed here.
	 */
	protected SendTransferState sendFileIntern(InputStream in, long zipLength, OrderType orderType, OrderID orderID, 
			UserSignature[] signatures, boolean onlyTransport,
			PreValidationRequest preValidationRequest, EbicsElement orderParams) throws IOException, EbicsException {
		// If this yields null, the order id is taken from the server's response further down.
		orderID = session.nextOrderID(orderType, orderID);
		EncryptionHandler ehandler = session.getEncryptionHandler();
		SendTransferState state = new SendTransferState(ehandler, in, zipLength, orderID, null, null);
		
		// Any exception before the return closes the state, so a failed initialisation does not
		// keep the input open.
		boolean ok = false;
		try {
			// DZHNN marks transport only, and OZHNN allows the bank to process the order.
			OrderAttribute attr = onlyTransport ? OrderAttribute.DZHNN : OrderAttribute.OZHNN;
			Static sh = session.createStaticHeader(orderType, orderID, attr, new SecurityMedium(session.businessUser.getSecurityMedium()), orderParams);
			Header header = new Header(sh, new Mutable( TransactionPhase.INITIALIZATION, null));
		
			UserSignatureData usd = new UserSignatureData(session.getProtocolVersion());
			for (UserSignature signature : signatures)
				session.addSignatureData(usd, signature);
			DataTransfer dataTransfer = new DataTransfer();
			dataTransfer.setSignatureData(usd);
		
			// The segment count has to be in the static header before the request is signed and
			// sent, because the server uses it to expect that many transfer requests.
			sh.getInitialisation().setNumSegments(new NumSegments(state.numSegments));
			File logFile = EbicsSession.createLogFile();
			// Logged before encrypt so the log holds the signature data in readable form.
			session.logData(logFile, dataTransfer, false);
			// state.key is the same transaction key that later encrypts each chunk in
			// nextSendChunk.
			dataTransfer.encrypt(ehandler, session.getBankEncrKey(), session.bankEncrDigest, state.key);
			Body body = new Body(new Body.InitialisationBody(preValidationRequest, dataTransfer));
			EbicsRequest ebics = new EbicsRequest(session.getProtocolVersion(), header, body);
		
			EbicsResponse rebics = session.sendSignedRequest(logFile, ebics);
			// A non-null transactionID is what makes nextChunk do any work.
			state.transactionID = rebics.getHeader().getStatic().getTransactionID();
			if (orderID == null)
				state.setOrderID(rebics.getHeader().getMutable().getOrderID());
			ok = true;
			return state;
		} finally {
			if (!ok)
				try { state.close(); } catch (Exception ee) {}
		}
	}


	/**
	 * Sends a file to the EBICS server. Most parameters to this method are apparent, as they refer
	 * to the EBICS specification.
	 * @param factory A factory that returns PLAIN text data.
	 * @param localFilename The filename of the local file.
	 * @param orderType The order type
	 * @param orderID the order id. Needed for resolve uploads
	 * @param signers The file siganures
	 * @param onlyTransport A flag for deciding,  if the file is only to be transported by the bank or if it may be altered as well (e.g. money transfers)
	 * @return A state object to be used with {@link #nextChunk(TransferState)}.  
	 */
	public SendTransferState sendFile(ContentFactory factory, String localFilename, OrderType orderType, OrderID orderID, 
			EbicsBusinessUser[] signers, boolean onlyTransport) throws IOException, EbicsException {
		return sendFileIntern(factory, localFilename, orderType, orderID, signers, onlyTransport, new StandardOrderParams(null));
	}

	
	SendTransferState sendFileIntern(ContentFactory factory, String localFilename, OrderType orderType, OrderID orderID, 
			EbicsBusinessUser[] signers, boolean onlyTransport, EbicsElement orderParams) throws IOException, EbicsException {
		orderID = session.nextOrderID(orderType, orderID);
		// With no signers given, the session's business user signs alone.
		if (signers == null) {
			signers = new EbicsUser[]{session.businessUser};
		}
		
		PreValidationStream pipe = null;
		if (usePrevalidation) {
			// An instance-level supplier wins over the per-order-type registry.
			if (prevalidationSupplier != null) {
				pipe = new PreValidationStream(prevalidationSupplier);
			} else {
				Class<? extends PreValidationSupplier> supplier = SUPPLIERS.get(orderType.getValue());
				if (supplier != null) {
					LOGGER.fine("Using supplier " + supplier.getName());
					try {
						// A fresh supplier instance is created for every send from the registered
						// class, so the class needs a public no-argument constructor.
						pipe = new PreValidationStream(supplier.newInstance());
					} catch (Exception e) {
						// A failed instantiation aborts the send unchecked, before anything is
						// sent to the server.
						throw new RuntimeException(e);
					} 
				} else {
					// Prevalidation then still goes ahead below, but carries only the data
					// digests.
					LOGGER.fine("No supplier for order type '" + orderType + "'");
				}
			}
		}
		
		EncryptionHandler ehandler = session.getEncryptionHandler();
		SendTransferState state = new SendTransferState(ehandler, factory, orderID, pipe, signers);
		
		boolean ok = false;
		try {
			OrderAttribute attr = onlyTransport ? OrderAttribute.DZHNN : OrderAttribute.OZHNN;
			Static sh = session.createStaticHeader(orderType, orderID, attr, new SecurityMedium(session.businessUser.getSecurityMedium()), orderParams);
			Header header = new Header(sh, new Mutable( TransactionPhase.INITIALIZATION, null));
		
			// One timestamp is shared by all signers of this order.
			Date now = new Date();
			UserSignatureData usd = new UserSignatureData(session.getProtocolVersion());
			for (EbicsBusinessUser signer : signers) {
				// A004 signers sign state.digest, and every other version signs state.digest5.
				byte[] digest = signer.getSignatureVersion().equals(SignatureVersion.A004) ? state.digest : state.digest5;
				session.addSignatureData(usd, signer, digest, localFilename, now, orderType.getValue());
			}
			DataTransfer dataTransfer = new DataTransfer();
			dataTransfer.setSignatureData(usd);
		
			sh.getInitialisation().setNumSegments(new NumSegments(state.numSegments));
			File logFile = EbicsSession.createLogFile();
			session.logData(logFile, dataTransfer, false);
			dataTransfer.encrypt(ehandler, session.getBankEncrKey(), session.bankEncrDigest, state.key);
			PreValidationRequest preValidationRequest = null;
			if (usePrevalidation) {
				if (pipe != null)
					preValidationRequest = pipe.supplier.getPrevalidationRequest();
				if (preValidationRequest == null)
					preValidationRequest = new PreValidationRequest();
				
				// Add data digests for each SignatureVersion, if not already added
				BitSet svs = new BitSet();
				for (EbicsBusinessUser signer : signers) {
					SignatureVersion sv = signer.getSignatureVersion();
					if ( ! svs.get(sv.getVersion())) {
						DataDigest dd;
						switch (sv.getVersion()) {
							// Version 4 gets state.digest, and any other version gets
							// state.digest5.
							case 4 : dd = new DataDigest(state.digest, sv); break;
							default : dd = new DataDigest(state.digest5, sv); break;
						}
						preValidationRequest.getDataDigests().add(dd);
						svs.set(sv.getVersion());
					}
				}
			}
			Body body = new Body(new Body.InitialisationBody(preValidationRequest, dataTransfer));
			EbicsRequest ebics = new EbicsRequest(session.getProtocolVersion(), header, body);
		
			EbicsResponse rebics = session.sendSignedRequest(logFile, ebics);
			state.transactionID = rebics.getHeader().getStatic().getTransactionID();
			if (orderID == null)
				state.setOrderID(rebics.getHeader().getMutable().getOrderID());
			ok = true;
			return state;
		} finally {
			if (!ok)
				try { state.close(); } catch (Exception ee) {}
		} 
	}
	
	
	/**
	 * @param orderType The order type
	 * @param start A date to be used with optional date range (may be null)
	 * @param end A date to be used with optional date range (may be null)
	 * @param dest The receiving output stream
	 * @throws IOException 
	 * @throws EbicsException on server error
	 */
	public void fetchFile(OrderType orderType, YYMMDD start, YYMMDD end, OutputStream dest) throws IOException, EbicsException {
		DateRange dr;
		if (start != null && end != null) {
			XMLDate sd = new XMLDate(start);
			XMLDate ed = new XMLDate(end);
			dr = new DateRange(sd, ed);
		} else {
			dr = null;
		}
		TransferState ts = fetchFileIntern(orderType, new StandardOrderParams(dr), dest);
		// Keeps going until the receipt has been sent, when nextChunk returns false.
		while (nextChunk(ts))
			;
	}

	
	/**
	 * If you do not want to write a file to a internal destination, but may need some internal processing
	 * and get new data chunks after an unpredicatble time, use this method. It will return a FetchTransferState
	 * to be used as an &quot;iterator&quot; with {@link #nextChunk(TransferState)}.
	 * 
	 * @param orderType The order type
	 * @param start A date to be used with optional date range (may be null)
	 * @param end A date to be used with optional date range (may be null)
	 * @param dest The receiving output stream
	 * @throws IOException 
	 * @throws EbicsException on server error
	 */
	public FetchTransferState fetchIterating(OrderType orderType, YYMMDD start, YYMMDD end, OutputStream dest) throws IOException, EbicsException {
		DateRange dr;
		if (start != null && end != null) {
			XMLDate sd = new XMLDate(start);
			XMLDate ed = new XMLDate(end);
			dr = new DateRange(sd, ed);
		} else {
			dr = null;
		}
		return fetchFileIntern(orderType, new StandardOrderParams(dr), dest);
	}


	/**
	 * Retrieves a file from the server.
	 * 
	 * @param orderType the EBICS order type
	 * @param start The start date of the order. May be <tt>null</tt> to omit this parameter (default at server)
	 * @param end The end date of the order. May be <tt>null</tt> to omit this parameter (default at server)
	 * @param dest The filename to write the fetched bytes into.
	 * @return a state object to be used with {@link #nextChunk(TransferState)}.
	 * @throws IOException on local errors
	 * @throws EbicsException on server errors
	 */
	public FetchTransferState fetchFile(OrderType orderType, YYMMDD start, YYMMDD end, File dest) throws IOException, EbicsException {
		DateRange dr = null;
		if (start != null && end != null) {
			XMLDate sd = new XMLDate(start);
			XMLDate ed = new XMLDate(end);
			dr = new DateRange(sd, ed);
		}
		return fetchFileIntern(orderType, new StandardOrderParams(dr), dest);
	}
	
	
	/**
	 * dest is handed to FetchTransferState unchanged. The public callers pass either an
	 * OutputStream or a File.
	 */
	protected FetchTransferState fetchFileIntern(OrderType orderType, EbicsElement orderParams, Object dest) throws IOException, EbicsException {
		// Result unused. Any failure getting the bank encryption key is raised before a request is
		// sent.
		session.getBankEncrKey();
		
		Static sh = session.createStaticHeader(orderType, null, OrderAttribute.DZHNN, new SecurityMedium(session.businessUser.getSecurityMedium()), orderParams);
		Static.Initialisation ini = sh.getInitialisation();
		BankPubKeyDigests bd = new BankPubKeyDigests(
				session.getAuthenticationHandler().createPubKeyDigest(session.bankAuthDigest),
				session.getEncryptionHandler().createPubKeyDigest(session.bankEncrDigest));
		ini.setBankPubKeyDigests(bd);
		
		Header header = new Header(sh, new Mutable( TransactionPhase.INITIALIZATION, null));
		Body body = new Body();
		EbicsRequest ebics = new EbicsRequest(session.getProtocolVersion(), header, body);

		EbicsResponse rebics = session.sendSignedRequest(ebics); // we don't know the secret yet :(
		DataTransfer dt = rebics.getBody().getDataTransfer();
		// The raw first segment is taken out of the response before the transaction key is
		// decrypted.
		byte content[] = dt.getRawOrderData();
		dt.setRawOrderData(null);
		SecretKeySpec secret;
		try {
			secret = session.decrypt(dt.getDataEncryption());
		} catch (EbicsException e) {
			throw e;
		} catch (Exception e) {
			IOException toThrow = new IOException("Malformed server response");
			toThrow.initCause(e);
			throw toThrow;
		}
		
		FetchTransferState state = new FetchTransferState(
				rebics.getHeader().getStatic().getTransactionID(),
				rebics.getHeader().getStatic().getNumSegments().intValue(),
				dest,
				secret);
		// Single-segment download: the content is decrypted, inflated and copied at once, and no
		// part file is written.
		if (rebics.getHeader().getMutable().getSegmentNumber().isLastSegment()) {
			// rare case with single segment, no need for transfer package
			state.numSegments = 1; // allows the loop to end immediately
			InputStream is = new ByteArrayInputStream(content);
			EncryptionHandler eh = session.getEncryptionHandler();
			is = eh.decryptContent(secret, is);
			is = new InflaterInputStream(is);
			state.copy(is);
		} else {
			// The first segment is stored as part file 1 and joined with the rest once the last
			// segment arrives.
			FileOutputStream fos = new FileOutputStream(createTempFile(state, 1));
			try {
				fos.write(content);
			} finally {
				fos.close();
			}
			// Bumped to 2 when the server announced one segment but did not mark it as last, so
			// the loop asks for at least one more.
			if (state.numSegments == 1)
				state.numSegments = 2; // first chunk has content
		}
		return state;
	}
	

	/**
	 * Continues with next 750000 bytes of data transfer. The return value of this method also instructs
	 * you how to continue at all.
	 * @param ts
	 * @return <code>true</code> if there has been a chunk sent and there are more; <code>false</code> if there was a chunk and there are no more
	 * chunks left. on a first or last call, <code>false</code> may be returned and no chunk has been processed (this is due to EBICS)
	 * @throws IOException
	 * @throws EbicsException
	 */
	public boolean nextChunk(TransferState ts) throws IOException, EbicsException {
		// A null transaction id means the transfer was never started or the receipt has already
		// been sent.
		if (ts.transactionID == null)
			return false;
		if (ts instanceof SendTransferState)
			return nextSendChunk((SendTransferState) ts);
		return nextFetchChunk((FetchTransferState) ts);
	}


	private boolean nextSendChunk(SendTransferState ts) throws IOException, EbicsException {
		// Bytes still to send, in 750000-byte segments. Example: totalLength 1600000 at segment 3
		// gives 1600000 - 1500000 = 100000. At segment 1 it gives 1600000, which is capped to
		// 750000.
		long l = ts.totalLength - (long) SendTransferState.BLOCK_SIZE*(ts.segmentNumber-1);
		if (l <= 0)
			return false;
		if (SendTransferState.BLOCK_SIZE < l)
			l = SendTransferState.BLOCK_SIZE;
		
		// The cast is lossless because l was capped at 750000 just above.
		byte[] buffer = new byte[(int) l];
		try {
			ts.fillBuffer(session.getEncryptionHandler(), buffer);
		} catch (IOException ioe) {
			LOGGER.log(Level.SEVERE, "Local read error", ioe);
			ts.close();
			throw new RuntimeException(ioe);
		}
		
		Static sh = new Static(session.getBankID(), ts.transactionID);
		Header header = new Header(sh, new Mutable( TransactionPhase.TRANSFER, ts.getSegmentNumber()));
	
		DataTransfer dataTransfer = new DataTransfer();
		dataTransfer.setRawOrderData(buffer);
		Body body = new Body(new Body.InitialisationBody(null, dataTransfer));
		EbicsRequest ebics = new EbicsRequest(session.getProtocolVersion(), header, body);
	
		EbicsResponse rebics = session.sendSignedRequest(EbicsSession.createLogFile(), ebics);
		ResponseMutableHeader rmh = rebics.getHeader().getMutable();
		// The server asks to resynchronise. The transfer resumes after the last segment it
		// reports, or from segment 1 if it reports none.
		if (rmh.getReturnCode().equals(ReturnCode.EBICS_TX_RECOVERY_SYNC)) {
			SegmentNumber sn = rmh.getSegmentNumber();
			if (sn == null)
				ts.segmentNumber = 1;
			else
				ts.segmentNumber = sn.intValue() + 1;
			ts.close();
			return true;
		}
		ts.segmentNumber++;
		// More segments remain while the counter has not passed the announced count.
		if (ts.segmentNumber <= ts.numSegments)
			return true;
		ts.close();
		return false;
	}


	private boolean nextFetchChunk(FetchTransferState ts) throws IOException, EbicsException {
		Static sh = new Static(session.getBankID(), ts.transactionID);
		// Once every segment has been handled, the receipt phase is sent instead of another
		// transfer request.
		if (ts.segmentNumber > ts.numSegments) {
			Header header = new Header(sh, new Mutable( TransactionPhase.RECEIPT, null));
			// The receipt is positive only if no local error was recorded during copying.
			TransferReceipt tr = new TransferReceipt(new ReceiptCode(!ts.isError()));
			Body body = new Body(tr);

			EbicsRequest ebics = new EbicsRequest(session.getProtocolVersion(), header, body);
			session.sendSignedRequest(ebics);
			// Cleared before rethrowing a local error, so later nextChunk calls return false and
			// the receipt is never sent twice.
			ts.transactionID = null;
			ts.throwLocalException();
			return false;
		}
		
		Header header = new Header(sh, new Mutable( TransactionPhase.TRANSFER, ts.getSegmentNumber()));
		Body body = new Body();
		EbicsRequest ebics = new EbicsRequest(session.getProtocolVersion(), header, body);

		EbicsResponse rebics = session.sendSignedRequest(EbicsSession.createLogFile(), ebics); 
		ResponseMutableHeader rmh = rebics.getHeader().getMutable();
		if (rmh.getReturnCode().equals(ReturnCode.EBICS_TX_RECOVERY_SYNC)) {
			// Resume right after the segment the server reports, or from the first without one.
			SegmentNumber sn = rmh.getSegmentNumber();
			ts.segmentNumber = sn == null ? 1 : sn.intValue() + 1;
			return true;
		}
		ts.segmentNumber++;
		
		SegmentNumber sn = rmh.getSegmentNumber();
		DataTransfer dt = rebics.getBody().getDataTransfer();
		// Each segment is stored under the segment number the server reports, not the local
		// counter.
		FileOutputStream fos = new FileOutputStream(createTempFile(ts, sn.intValue()));
		try {
			fos.write(dt.getRawOrderData());
		} finally {
			fos.close();
		}
		
		if (sn.isLastSegment()) {
			// The server ended the transfer earlier than announced, so the count is shrunk to
			// match the segments actually received.
			if (sn.intValue() != ts.numSegments) {
				LOGGER.fine("Segment number underrun!");
				ts.numSegments = sn.intValue();
			}
			
			// Part files are listed in segment order 1..n, because they are joined as one
			// encrypted, compressed stream.
			File[] files = new File[ts.numSegments];
			int i = files.length;
			while (--i >= 0)
				files[i] = createTempFile(ts, i+1);
			
			InputStream is = new IteratingFileInputStream(files);
			EncryptionHandler eh = session.getEncryptionHandler();
			is = eh.decryptContent(ts.secret, is);
			is = new InflaterInputStream(is);
			ts.copy(is);
			// Part files are deleted only when copy returns normally. If it throws, they stay in
			// workDir.
			int j = files.length;
			while (--j >= 0)
				files[j].delete();
		} else if (sn.intValue() == ts.numSegments) {
			LOGGER.fine("Segment number overrun");
			ts.numSegments++;
		}
		return true;
	}


	private File createTempFile(TransferState ts, int i) {
		// Example: ebicsTransaction<hex of transaction id>.part1. Names are unique per
		// transaction, so concurrent transfers in the same workDir do not collide.
		return new File(workDir, "ebicsTransaction" + HexTool.toHex(ts.transactionID.getValue()) + ".part" + i);
	}


	/**
	 * Forwards all written bytes to a {@link PreValidationSupplier}.
	 */
	private static class PreValidationStream extends OutputStream {
		final PreValidationSupplier supplier;
		/**
		 * Reused for every single-byte write so that no array is allocated per byte.
		 */
		final byte[] one_byte = new byte[1];

		PreValidationStream(PreValidationSupplier supplier) {
			this.supplier = supplier;
			// Reset on construction because an instance-level supplier is reused across sends.
			supplier.reset();
		}

		@Override
		public void write(byte[] b, int off, int len) {
			supplier.write(b, off, len);
		}

		@Override
		public void write(int b) throws IOException {
			one_byte[0] = (byte) b;
			supplier.write(one_byte, 0, 1);
		}
	}
}
