package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.h003.FDLOrderParams;
import de.garvovio.ebics.schema.h003.FULOrderParams;
import de.garvovio.ebics.schema.orders.PreValidationRequest;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.io.ContentFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File transfers with the order types FDL and FUL used in the
 * french market
 *
 */
public class FrenchTransfer extends FileTransfer {

	public FrenchTransfer(EbicsSession session) {
		super(session);
	}
	
	
	/**
	 * French specific method for ordertype FDL
	 * @param params {@link FDLOrderParams}
	 * @param dest
	 * @return a state object for use with {@link FileTransfer#nextChunk(TransferState)}
	 */
	public FetchTransferState fetchFDL(FDLOrderParams params, OutputStream dest) throws IOException, EbicsException {
		// Same as a standard fetch, except FDLOrderParams replace StandardOrderParams in the
		// static header.
		return fetchFileIntern(new OrderType("FDL"), params, dest);
	}


	/**
	 * French specific method for ordertype FDL
	 * @param params {@link FDLOrderParams}
	 * @param dest
	 * @return a state object for use with {@link FileTransfer#nextChunk(TransferState)}
	 */
	public FetchTransferState fetchFDL(FDLOrderParams params, File dest) throws IOException, EbicsException {
		// Same as the stream variant above, but the result is written to a file.
		return fetchFileIntern(new OrderType("FDL"), params, dest);
	}

	
	/**
	 * See {@link FileTransfer#sendFile(ContentFactory, String, OrderType, OrderID, EbicsBusinessUser[], boolean)}
	 * @param params {@link FULOrderParams}
	 * @return a state object for use with {@link FileTransfer#nextChunk(TransferState)}
	 */
	public SendTransferState sendFUL(ContentFactory factory,
			String localFilename, FULOrderParams params,
			OrderID orderID, EbicsBusinessUser[] signers, boolean onlyTransport) throws IOException, EbicsException {
		// The FUL order params go into the static header in place of StandardOrderParams. Signing,
		// segmenting and prevalidation follow the standard send.
		return sendFileIntern(factory, localFilename, new OrderType("FUL"), orderID, signers, onlyTransport,
				params);
	}


	/**
	 * Patched version to allow foreign order params
	 * @param in
	 * @param zipLength
	 * @param params
	 * @param orderID
	 * @param signatures
	 * @param onlyTransport
	 * @param preValidationRequest
	 * @return a state object for use with {@link FileTransfer#nextChunk(TransferState)}
	 * @throws EbicsException
	 * @throws IOException
	 */
	public SendTransferState sendFUL(InputStream in, long zipLength,
			FULOrderParams params, OrderID orderID,
			UserSignature[] signatures, boolean onlyTransport,
			PreValidationRequest preValidationRequest) throws EbicsException, IOException {
		// Signatures and prevalidation request are passed through as supplied, and only the order
		// params differ from the standard send.
		return sendFileIntern(in, zipLength, new OrderType("FUL"), orderID, signatures, onlyTransport,
				preValidationRequest, params);
	}
}
