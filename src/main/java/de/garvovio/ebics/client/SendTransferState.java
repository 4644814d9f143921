/*
 * Produces the upload data of one order as fixed-size blocks: content is compressed unless already
 * compressed, encrypted under a secret key created per instance, and handed out block by block
 * through fillBuffer. The package-private constructor reads the factory's content twice, first to
 * learn the encrypted length, segment count and signer digests, then as the live source; the
 * public constructor takes a precompressed stream with its length and digests from the caller.
 * After deserialization the transient streams are null, and fillBuffer rebuilds them through open,
 * which regenerates and drops the blocks before segmentNumber.
 */
package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.security.EncryptionHandler;
import de.garvovio.ebics.security.SignatureHandler;
import de.garvovio.io.BufferFiller;
import de.garvovio.io.ContentFactory;
import de.garvovio.io.NullOutputStream;
import de.garvovio.io.Streams;
import de.garvovio.io.YOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.SecretKey;

public class SendTransferState extends TransferState {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(SendTransferState.class.getName());
	public static final int BLOCK_SIZE = 750000;
	private transient InputStream src;
	private transient OutputStream out;
	private transient BufferFiller bufferFiller;
	private transient boolean alreadyCompressed = false;
	private OrderID orderID;
	final long totalLength;
	final ContentFactory factory;
	final SecretKey key;
	/**
	 * Digests of the plain content: 20 bytes when any signer uses A004, 32 bytes when any uses
	 * another version, and null when no signer needs that kind.
	 */
	final byte[] digest;
	final byte[] digest5;

	SendTransferState(EncryptionHandler handler, ContentFactory factory, OrderID orderID, OutputStream pipe, EbicsBusinessUser[] signers) throws IOException {
		super(null, 1);
		this.orderID = orderID;
		key = handler.createSecretKey();
		// Counting sink for a first pass through compression and encryption, used only to measure
		// the encrypted length.
		NullOutputStream nos = new NullOutputStream();
		OutputStream os = wrap(handler, nos);
		os = EbicsLog.wrapDataOutput(os);
		if (pipe != null) {
			os = new YOutputStream(os, pipe);
		}

		byte[] ripeMd = null;
		byte[] sha256 = null;
		for (EbicsBusinessUser signer : signers)
			if (signer.getSignatureVersion().equals(SignatureVersion.A004)) {
				if (ripeMd == null) 
					ripeMd = new byte[20];
			} else {
				if (sha256 == null) 
					sha256 = new byte[32];
			}
		digest = ripeMd;
		digest5 = sha256;
		getMessageDigest(factory.getContent(), os, ripeMd, sha256);
		totalLength = nos.getWritten();
		// Ceiling division: 1,500,001 bytes give 1,500,000 / 750,000 + 1 = 3 segments, and 750,000
		// bytes give 1.
		numSegments = (int) ((nos.getWritten() - 1) / BLOCK_SIZE) + 1;
		this.factory = factory;
		src = factory.getContent();
		open(handler);
	}

	public SendTransferState(EncryptionHandler handler, InputStream in, long totalLength, OrderID orderID, byte[] digest, byte[] digest5) throws IOException {
		super(null, 1);
		this.digest = digest;
		this.digest5 = digest5;
		this.totalLength = handler.computeEncryptedSize(totalLength);
		this.orderID = orderID;
		key = handler.createSecretKey();
		numSegments = (int) ((this.totalLength - 1) / BLOCK_SIZE) + 1;
		factory = null;
		this.src = in;
		// Set before open, because wrap reads it to leave out the Deflater stage.
		alreadyCompressed = true;
		open(handler);
	}

	/**
	 * Each DigestOutputStream updates its digest before passing bytes on, so both digests cover
	 * the content as read, not the compressed or encrypted output.
	 */
	private static void getMessageDigest(InputStream src, OutputStream os, byte[] ripeMd, byte[] sha256) throws IOException {
		if (os == null) os = new NullOutputStream();
		MessageDigest ripeMdDigest = null, sha256Digest = null;
		try {
			if (ripeMd != null) {
				ripeMdDigest = SignatureHandler.A004.getMessageDigest();
				os = new DigestOutputStream(os, ripeMdDigest);
			}
			if (sha256 != null) {
				sha256Digest = SignatureHandler.A005.getMessageDigest();
				os = new DigestOutputStream(os, sha256Digest);
			}
			Streams.copy(src, os);
			if (ripeMd != null) ripeMdDigest.digest(ripeMd, 0, 20);
			if (sha256 != null) sha256Digest.digest(sha256, 0, 32);
		} catch (GeneralSecurityException gse) {
			throw new RuntimeException(gse);
		}
	}

	/**
	 * Pushes 1 KB source chunks through out until the filler reports the buffer full; at end of
	 * source close finishes the wrapping streams into the filler, and a buffer still short then
	 * ends in EOFException.
	 */
	void fillBuffer(EncryptionHandler handler, byte[] buffer) throws IOException {
		if (bufferFiller != null) {
			bufferFiller.setBuffer(buffer);
			if (bufferFiller.isBufferFull()) return;
		}
		if (out == null) {
			open(handler);
			bufferFiller.setBuffer(buffer);
		}
		byte[] myBuffer = new byte[1024];
		while (!bufferFiller.isBufferFull()) {
			int count = src.read(myBuffer);
			if (count < 0) {
				close();
				break;
			}
			out.write(myBuffer, 0, count);
		}
		LOGGER.fine(bufferFiller.written() + "/" + buffer.length + " bytes are written.");
		if (!bufferFiller.isBufferFull())
			throw new EOFException();
	}

	void close() throws IOException {
		if (src != null) {
			src.close();
			src = null;
		}
		if (out != null) {
			out.close();
			out = null;
		}
	}

	private OutputStream wrap(EncryptionHandler handler, OutputStream os) throws IOException {
		os = handler.encryptContent(key, os);
		if (!alreadyCompressed)	os = new DeflaterOutputStream(os);
		return os;
	}

	private void open(EncryptionHandler handler) throws IOException {
		if (src == null) {
			// Recover a content factory
			if (factory != null)
				src = factory.getContent();
			else
				throw new NullPointerException("Recovery not possible: Content factory missing!");
		}
		// Create a new output buffer stream
		out = wrap(handler, bufferFiller = new BufferFiller());
		// skip blocks which are already transferred
		if (segmentNumber > 1) {
			byte[] buffer = new byte[BLOCK_SIZE];
			// Runs segmentNumber - 1 times: for segment 3, i steps 3 to 2 and 2 to 1, regenerating
			// and discarding blocks 1 and 2.
			for (int i=segmentNumber; i-->1;) {
				fillBuffer(handler, buffer);
			}
		}
	}

	public OrderID getOrderID()
	{
		return orderID;
	}
	
	void setOrderID(OrderID orderID)
	{
		this.orderID = orderID;
	}
}
