/*
 * Drives the distributed-signature order types over a session inherited from FileTransfer. HVU and
 * HVZ overviews, HVD details and HVT order data are downloaded by calling fetchFileIntern and then
 * nextChunk until it returns false, and the result is parsed against the session's protocol
 * namespace into a response object. Signing (HVE) and cancelling (HVS) both go through
 * signOrCancel. It sends a single initialisation request that carries only the encrypted user
 * signature over a caller-supplied digest, with zero segments. signWithUzhnn builds the same kind
 * of request itself for an order given by type and ID. On protocol version 4 and above, calls that
 * take OrderDetails also pass the order's file format.
 */
package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.OutputParser;
import de.garvovio.ebics.schema.orders.HVDOrderParams;
import de.garvovio.ebics.schema.orders.HVDResponseOrderData;
import de.garvovio.ebics.schema.orders.HVEOrderParams;
import de.garvovio.ebics.schema.orders.HVSOrderParams;
import de.garvovio.ebics.schema.orders.HVTOrderFlags;
import de.garvovio.ebics.schema.orders.HVTOrderParams;
import de.garvovio.ebics.schema.orders.HVTResponseOrderData;
import de.garvovio.ebics.schema.orders.HVUOrderParams;
import de.garvovio.ebics.schema.orders.HVUOriginatorInfo;
import de.garvovio.ebics.schema.orders.HVUResponseOrderData;
import de.garvovio.ebics.schema.orders.HVZOrderDetails;
import de.garvovio.ebics.schema.orders.HVZOrderParams;
import de.garvovio.ebics.schema.orders.HVZResponseOrderData;
import de.garvovio.ebics.schema.orders.OrderDetails;
import de.garvovio.ebics.schema.orders.StandardOrderParams;
import de.garvovio.ebics.schema.orders.UserSignatureData;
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
import de.garvovio.ebics.schema.response.NoDownloadDataAvailableException;
import de.garvovio.ebics.schema.types.NumSegments;
import de.garvovio.ebics.schema.types.OrderTListType;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.TransactionPhase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;

/** High-level POJO view for dealing with order file based interface */
public class DistributedSignature
	extends FileTransfer
{
	/** Instantiates with a non-null session */
	public DistributedSignature(EbicsSession session) { super(session); }

	/** Query the overview of orders pending signature from the bank */
	public HVUResponseOrderData getOverview(String[] orderTypes)
		throws EbicsException, IOException
	{
		// The whole download is buffered in memory, so the XML is parsed only after every chunk
		// has arrived.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OrderTListType ots;
		// A null array gives null parameters, so no order type filter is sent, while an empty
		// array gives an empty list. The loop walks from the last index down, so the list holds
		// the types in reverse order: {"A","B"} becomes [B, A].
		if(orderTypes != null) {
			List<OrderType> otList = new ArrayList<OrderType>(orderTypes.length);
			for(int i = orderTypes.length; --i >= 0; )
				otList.add(new OrderType(orderTypes[i]));
			ots = new OrderTListType(otList);
		}
		else
			ots = null;
		HVUOrderParams params = new HVUOrderParams(ots);

		try {
			// Each nextChunk call moves the next part of the download into bos, and the loop stops
			// when it returns false.
			TransferState ts = fetchFileIntern(OrderType.HVU, params, bos);
			while(nextChunk(ts));
		}
		catch(NoDownloadDataAvailableException ndae) {
			// When the bank reports no data, an empty overview for the current protocol version is
			// returned instead of the exception.
			return new HVUResponseOrderData(session.getProtocolVersion());
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		try {
			HVUResponseOrderData hvu = new HVUResponseOrderData(session.getProtocolVersion());
			// hvu is handed to the root parser, which fills it while EbicsHandler.parse reads the
			// buffered bytes; the same object is then returned.
			EbicsRootParser p = new EbicsRootParser(session.getProtocolVersion().getNamespace(), hvu);
			EbicsHandler.parse(bis, p);
			return hvu;
		}
		catch(SAXException se) {
			// Malformed server XML reaches the caller as an IOException, with the SAX error kept
			// as its cause.
			IOException toThrow = new IOException("Invalid server XML");
			toThrow.initCause(se);
			throw toThrow;
		}
	}

	/** Query the detailed overview of orders pending signature from the bank */
	public HVZResponseOrderData getDetailedOverview(String[] orderTypes)
		throws EbicsException, IOException
	{
		// Same flow as getOverview, but with HVZ parameters and the detailed response type.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OrderTListType ots;
		if(orderTypes != null) {
			List<OrderType> otList = new ArrayList<OrderType>(orderTypes.length);
			for(int i = orderTypes.length; --i >= 0; )
				otList.add(new OrderType(orderTypes[i]));
			ots = new OrderTListType(otList);
		}
		else
			ots = null;
		HVZOrderParams params = new HVZOrderParams(ots);

		try {
			TransferState ts = fetchFileIntern(OrderType.HVZ, params, bos);
			while(nextChunk(ts));
		}
		catch(NoDownloadDataAvailableException ndae) {
			// As in getOverview, no data from the bank gives an empty result rather than an
			// exception.
			return new HVZResponseOrderData(session.getProtocolVersion());
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		try {
			HVZResponseOrderData hvz = new HVZResponseOrderData(session.getProtocolVersion());
			EbicsRootParser p = new EbicsRootParser(session.getProtocolVersion().getNamespace(), hvz);
			EbicsHandler.parse(bis, p);
			return hvz;
		}
		catch(SAXException se) {
			IOException toThrow = new IOException("Invalid server XML");
			toThrow.initCause(se);
			throw toThrow;
		}
	}

	/** Fetch the actual order file, to where ever you want to decompress it */
	public void fetchOrderFile(OrderDetails details, OutputStream os)
		throws EbicsException, IOException
	{
		// completeOrderData asks for the full order data in one download; unlike
		// fetchOrderDetails, no offset or limit is set.
		HVTOrderFlags flags = new HVTOrderFlags();
		flags.setCompleteOrderData(true);
		HVTOrderParams params = new HVTOrderParams(
			details.getOriginatorInfo().getPartnerID(),
			details.getOrderType(),
			details.getOrderID(),
			flags);

		// The file format is sent only from protocol version 4 upward; older versions get the
		// parameters without it.
		if(session.getProtocolVersion().getVersion() >= 4)
			params.setFileFormat(details.getFileFormat());

		// The downloaded chunks go straight into the caller's stream with no buffering or parsing
		// here, and os is not closed by this method.
		TransferState ts = fetchFileIntern(OrderType.HVT, params, os);
		while(nextChunk(ts));
	}

	/** Fetch a page of order details, starting at the given offset */
	public HVTResponseOrderData fetchOrderDetails(OrderDetails details, int fetchOffset, int fetchLimit)
		throws IOException, EbicsException
	{
		// Offset and limit select which part of the order's data the bank returns.
		HVTOrderFlags flags = new HVTOrderFlags();
		flags.setFetchOffset(fetchOffset);
		flags.setFetchLimit(fetchLimit);
		HVTOrderParams params = new HVTOrderParams(
			details.getOriginatorInfo().getPartnerID(),
			details.getOrderType(),
			details.getOrderID(),
			flags);

		if(session.getProtocolVersion().getVersion() >= 4)
			params.setFileFormat(details.getFileFormat());

		// Instead of buffering, the download is piped through OutputParser into the handler chain,
		// so hvt is filled as the chunks are written.
		HVTResponseOrderData hvt = new HVTResponseOrderData(session.getProtocolVersion());
		EbicsRootParser p = new EbicsRootParser(session.getProtocolVersion().getNamespace(), hvt);
		EbicsHandler eh = new EbicsHandler(p);
		OutputParser op = new OutputParser(eh);

		TransferState ts = fetchFileIntern(OrderType.HVT, params, op);
		while(nextChunk(ts));
		// op is closed before hvt is returned, which ends the streamed input to the parser.
		op.close();
		return hvt;
	}

	/** Query details of a specific order */
	public HVDResponseOrderData getDetails(OrderDetails details)
		throws EbicsException, IOException
	{
		// Unlike the overview calls, NoDownloadDataAvailableException is not caught here, so it
		// reaches the caller.
		HVDOrderParams params = new HVDOrderParams(
			details.getOriginatorInfo().getPartnerID(),
			details.getOrderType(),
			details.getOrderID());

		if(session.getProtocolVersion().getVersion() >= 4)
			params.setFileFormat(details.getFileFormat());

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		TransferState ts = fetchFileIntern(OrderType.HVD, params, bos);
		while(nextChunk(ts));

		ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		try {
			HVDResponseOrderData hvd = new HVDResponseOrderData(session.getProtocolVersion());
			EbicsRootParser p = new EbicsRootParser(session.getProtocolVersion().getNamespace(), hvd);
			EbicsHandler.parse(bis, p);
			return hvd;
		}
		catch(SAXException se) {
			IOException toThrow = new IOException("Invalid server XML");
			toThrow.initCause(se);
			throw toThrow;
		}
	}

	/** Query details of a specific order identified by partner, order type and order ID */
	public HVDResponseOrderData getDetails(PartnerID partnerId, OrderType orderType, OrderID orderId)
		throws EbicsException, IOException
	{
		// Only the partner ID, order type and order ID are supplied; every other originator and
		// order field is passed as null.
		HVUOriginatorInfo originatorInfo =
			new HVUOriginatorInfo(partnerId, null, null, null);
		OrderDetails details =
			new OrderDetails(orderType, orderId, null, null, originatorInfo);
		return this.getDetails(details);
	}

	/** Execute the signature for a given order */
	public OrderID sign(OrderDetails details, byte[] digest)
		throws EbicsException, IOException
	{
		// The target order is named by its originating partner, its type and its ID; digest is
		// passed on to the signature data.
		HVEOrderParams params = new HVEOrderParams(
			details.getOriginatorInfo().getPartnerID(),
			details.getOrderType(),
			details.getOrderID());

		if(session.getProtocolVersion().getVersion() >= 4)
			params.setFileFormat(details.getFileFormat());

		return signOrCancel(OrderType.HVE, params, digest);
	}

	/** Execute the distributed signature for a previously uploaded order with
	 *  only the Unterschriftsklasse 'unterschriftlich nicht notwendig'
	 *  (i.e. previously uploaded orders has to be authorized with UZHNN) */
	public void signWithUzhnn(OrderType orderType, OrderID orderID, byte[] digest)
		throws EbicsException, IOException
	{
		// Unlike signOrCancel, the given order type and ID go directly into the static header with
		// empty standard parameters, and no order ID is requested or returned.
		Static sh = session.createStaticHeader(orderType, orderID, OrderAttribute.UZHNN, null, new StandardOrderParams(null));
		Header header = new Header(sh, new Mutable(TransactionPhase.INITIALIZATION, null));
		Date now = new Date();
		UserSignatureData usd = new UserSignatureData(session.getProtocolVersion());
		// The signature is built for the session's business user from the supplied digest, tagged
		// with "VEU" and the order type's value, and stamped with the current time.
		session.addSignatureData(usd, session.businessUser, digest, "VEU", now, orderType.getValue());
		DataTransfer dataTransfer = new DataTransfer();
		dataTransfer.setSignatureData(usd);
		// Zero segments: the request carries only the signature data and no order data.
		sh.getInitialisation().setNumSegments(new NumSegments(0));
		// The transfer is encrypted for the bank's encryption key and its stored digest before it
		// is placed in the body.
		dataTransfer.encrypt(session.getEncryptionHandler(), session.getBankEncrKey(), session.bankEncrDigest, null);

		Body body = new Body(new Body.InitialisationBody(null, dataTransfer));
		EbicsRequest ebics = new EbicsRequest(session.getProtocolVersion(), header, body);

		// The response is not used.
		session.sendSignedRequest(ebics);
	}

	/** Execute the signature for a given order */
	public OrderID sign(HVZOrderDetails hvz)
		throws EbicsException, IOException
	{
		// Uses the data digest carried in the HVZ overview entry, so the caller does not supply
		// one.
		return sign(hvz, hvz.getDataDigest().getValue());
	}

	/** Execute distributed signature */
	public OrderID sign(PartnerID partnerID, OrderType orderType, OrderID orderID, byte[] digest)
		throws EbicsException, IOException
	{
		// No file format is set on this path, whatever the protocol version, because no
		// OrderDetails is available.
		HVEOrderParams params = new HVEOrderParams(partnerID, orderType, orderID);
		return signOrCancel(OrderType.HVE, params, digest);
	}

	/** Cancel a previously uploaded order */
	public OrderID cancel(OrderDetails details, byte[] digest)
		throws EbicsException, IOException
	{
		// Cancellation follows the same steps as sign, but with HVS parameters and the HVS request
		// type.
		HVSOrderParams params = new HVSOrderParams(
			details.getOriginatorInfo().getPartnerID(),
			details.getOrderType(),
			details.getOrderID());

		if(session.getProtocolVersion().getVersion() >= 4)
			params.setFileFormat(details.getFileFormat());

		return signOrCancel(OrderType.HVS, params, digest);
	}

	/**
	 * Takes HVDOrderParams, so both the HVE and HVS parameter types can be passed.
	 * params.getOrderType() is the type of the order being signed or cancelled, while veuOrder is
	 * the type of this request.
	 */
	private OrderID signOrCancel(OrderType veuOrder, HVDOrderParams params, byte[] digest)
		throws EbicsException, IOException
	{
		// A new order ID for the HVE or HVS request itself. It may be null, in which case the one
		// from the response header is used below.
		OrderID orderID = session.nextOrderID(veuOrder, null);
		// The parameters that name the target order travel in the static header.
		Static sh = session.createStaticHeader(veuOrder, orderID, OrderAttribute.UZHNN, null, params);
		Header header = new Header(sh, new Mutable(TransactionPhase.INITIALIZATION, null));
		Date now = new Date();
		UserSignatureData usd = new UserSignatureData(session.getProtocolVersion());
		session.addSignatureData(usd, session.businessUser, digest, "VEU", now, params.getOrderType().getValue());
		DataTransfer dataTransfer = new DataTransfer();
		dataTransfer.setSignatureData(usd);
		sh.getInitialisation().setNumSegments(new NumSegments(0));
		dataTransfer.encrypt(session.getEncryptionHandler(), session.getBankEncrKey(), session.bankEncrDigest, null);

		Body body = new Body(new Body.InitialisationBody(null, dataTransfer));
		EbicsRequest ebics = new EbicsRequest(session.getProtocolVersion(), header, body);

		// Without a locally assigned order ID, take the one the server returns
		EbicsResponse rebics = session.sendSignedRequest(ebics);
		if(orderID == null)
			orderID = rebics.getHeader().getMutable().getOrderID();

		// The returned ID belongs to the HVE/HVS request, not to the order that was signed or
		// cancelled.
		return orderID;
	}
}
