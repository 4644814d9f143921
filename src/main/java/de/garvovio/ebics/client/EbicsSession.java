package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.AnyElement;
import de.garvovio.ebics.schema.AuthenticableRootElement;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.EbicsSignatureContentHandler;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SignatureContentHandler;
import de.garvovio.ebics.schema.SignedInfoSignatureContentHandler;
import de.garvovio.ebics.schema.keymgmtrequest.EbicsNoPubKeyDigestsRequest;
import de.garvovio.ebics.schema.keymgmtrequest.NoPubKeyDigestsRequestHeader;
import de.garvovio.ebics.schema.keymgmtresponse.EbicsKeyManagementResponse;
import de.garvovio.ebics.schema.keymgmtresponse.KeyManagementResponseDataTransfer;
import de.garvovio.ebics.schema.orders.HPBResponseOrderData;
import de.garvovio.ebics.schema.orders.HPDResponseOrderData;
import de.garvovio.ebics.schema.orders.OrderSignature;
import de.garvovio.ebics.schema.orders.UserSignatureData;
import de.garvovio.ebics.schema.request.BankPubKeyDigests;
import de.garvovio.ebics.schema.request.DataTransfer;
import de.garvovio.ebics.schema.request.EbicsRequest;
import de.garvovio.ebics.schema.request.OrderAttribute;
import de.garvovio.ebics.schema.request.OrderDetails;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.request.Product;
import de.garvovio.ebics.schema.request.Static;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.response.EbicsResponse;
import de.garvovio.ebics.schema.response.InvalidRequestContentException;
import de.garvovio.ebics.schema.s001.OrderSignatureDataType;
import de.garvovio.ebics.schema.signature.Signature;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.DataEncryption;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.Nonce;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SecurityMedium;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.ebics.schema.types.UserID;
import de.garvovio.ebics.security.AuthenticationHandler;
import de.garvovio.ebics.security.EncryptionHandler;
import de.garvovio.security.jce.Provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.zip.InflaterInputStream;

import javax.crypto.spec.SecretKeySpec;

import org.xml.sax.SAXException;

/**
 * One customer's connection to the bank: builds headers and signatures, sends every request
 * through an {@link EbicsHttpEngineImpl} (HTTPS; trust in the bank's certificate comes from
 * {@link EbicsHttpEngineImpl#setSSLContext}), authenticates it with the system user's key and
 * checks the answer. The bank's keys are fetched with HPB when the EbicsBank has none yet.
 */
public class EbicsSession
{
	/** Requests, responses and plain order data are logged into this directory when it is set */
	public static File logDir = null;

	private static final SecureRandom RANDOM = new SecureRandom();

	/** Signs the orders; its user ID is the request's UserID */
	public final EbicsUser businessUser;
	/** Authenticates the requests and decrypts the answers; its user ID is the SystemID if it differs */
	public final EbicsUser systemUser;
	public final Product product;
	/** The order ID of the last order, as given out by nextOrderID or taken from the answer */
	public OrderID lastOrderID;
	/** Digests of the bank's keys, set by getBankEncrKey */
	public byte[] bankEncrDigest;
	public byte[] bankAuthDigest;

	private final ProtocolVersion protocolVersion;

	/** A session where one user both signs and sends. product may be null. */
	public EbicsSession(EbicsUser user, ProtocolVersion protocolVersion, Product product)
	{
		this(user, user, protocolVersion, product);
	}

	public EbicsSession(EbicsUser businessUser, EbicsUser systemUser, ProtocolVersion protocolVersion, Product product)
	{
		this.businessUser = businessUser;
		this.systemUser = systemUser;
		this.protocolVersion = protocolVersion;
		this.product = product;
	}

	public ProtocolVersion getProtocolVersion() { return protocolVersion; }

	public PartnerID getPartnerID() { return new PartnerID(businessUser.getPartnerID()); }

	public UserID getBusinessUserID() { return new UserID(businessUser.getUserID()); }

	public EbicsBank getBank() { return systemUser.getPartner().getBank(); }

	public HostID getBankID() { return new HostID(getBank().getHostId()); }

	public EncryptionHandler getEncryptionHandler() { return EncryptionHandler.getInstance(protocolVersion); }

	public AuthenticationHandler getAuthenticationHandler() { return AuthenticationHandler.getInstance(protocolVersion); }

	/**
	 * The order ID for a new order: the proposed one if given, none from H004 on (the bank gives
	 * it out then), else the next of the partner's sequence. Kept as lastOrderID.
	 */
	public OrderID nextOrderID(OrderType orderType, OrderID proposed)
	{
		if (proposed != null)
			return lastOrderID = proposed;
		return lastOrderID = newOrderID(orderType);
	}

	private OrderID newOrderID(OrderType orderType)
	{
		if (protocolVersion.getVersion() >= 4)
			return null;
		return new OrderID(systemUser.getPartner().nextOrderID(orderType.getValue()));
	}

	/**
	 * Static header of an initialisation: fresh nonce, UTC timestamp, the users, the product, the
	 * order details and the digests of the bank's keys. A null security medium is the business
	 * user's.
	 */
	public Static createStaticHeader(OrderType orderType, OrderID orderID, OrderAttribute orderAttribute,
		SecurityMedium securityMedium, EbicsElement orderParams) throws IOException, EbicsException
	{
		getBankEncrKey();
		if (securityMedium == null)
			securityMedium = new SecurityMedium(businessUser.getSecurityMedium());
		Static.Initialisation ini = new Static.Initialisation(createNonce(), new TimeStamp(new Date()),
			getPartnerID(), getBusinessUserID(), getSystemID(), product,
			new OrderDetails(orderType, orderID, orderAttribute, orderParams), securityMedium);
		ini.setBankPubKeyDigests(new BankPubKeyDigests(
			getAuthenticationHandler().createPubKeyDigest(bankAuthDigest),
			getEncryptionHandler().createPubKeyDigest(bankEncrDigest)));
		return new Static(getBankID(), ini);
	}

	/** Signs the digest as signer and adds the signature in the form the protocol version wants */
	public void addSignatureData(UserSignatureData usd, EbicsBusinessUser signer, byte[] digest,
		String filename, Date fileDate, String orderType)
	{
		byte[] signature = signer.sign(digest, filename, fileDate, orderType);
		if (isSignatureFile(signer.getSignatureVersion()))
			signature = Provider.buildSignatureFile(signature, orderType, signer.getUserID(), filename, fileDate, new Date());
		addSignature(usd, signer, signature);
	}

	/** Adds a signature made beforehand; under H002 an A004 one is the whole signature file */
	public void addSignatureData(UserSignatureData usd, UserSignature signature)
	{
		addSignature(usd, signature, signature.getSignature());
	}

	private boolean isSignatureFile(SignatureVersion version)
	{
		return protocolVersion.equals(ProtocolVersion.H002) && version.equals(SignatureVersion.A004);
	}

	private void addSignature(UserSignatureData usd, EbicsBusinessUser signer, byte[] signature)
	{
		if (isSignatureFile(signer.getSignatureVersion()))
			usd.getSignatures().add(new OrderSignature(signature, new PartnerID(signer.getPartnerID())));
		else
			usd.getSignatures().add(new OrderSignatureDataType(signer.getSignatureVersion(), signature,
				new PartnerID(signer.getPartnerID()), new UserID(signer.getUserID())));
	}

	/**
	 * The bank's encryption key for this protocol version. Unless the EbicsBank holds both keys,
	 * they are fetched with HPB and checked against the digests the EbicsBank knows.
	 */
	public RSAPublicKey getBankEncrKey() throws IOException, EbicsException
	{
		EbicsBank bank = getBank();
		EncryptionHandler eh = getEncryptionHandler();
		AuthenticationHandler ah = getAuthenticationHandler();
		if (bank.getEncrKey(eh.getVersion()) == null || bank.getAuthKey(ah.getVersion()) == null)
			fetchBankKeys();
		RSAPublicKey key = bank.getEncrKey(eh.getVersion());
		if (key == null || bank.getAuthKey(ah.getVersion()) == null)
			throw new IOException("The bank has no " + eh.getVersion().getValue() + " and " + ah.getVersion().getValue() + " keys");
		bankEncrDigest = bank.getEncrDigest(eh.getVersion());
		bankAuthDigest = bank.getAuthDigest(ah.getVersion());
		return key;
	}

	/** HPB: the bank's keys, encrypted for the system user, then handed to EbicsBank.setBankKeys */
	private void fetchBankKeys() throws IOException, EbicsException
	{
		// Leaves lastOrderID alone: HPB may run in the middle of another order.
		de.garvovio.ebics.schema.keymgmtrequest.OrderDetails details = new de.garvovio.ebics.schema.keymgmtrequest.OrderDetails(
			OrderType.HPB, newOrderID(OrderType.HPB), OrderAttribute.DZHNN);
		NoPubKeyDigestsRequestHeader header = new NoPubKeyDigestsRequestHeader(getBankID(), createNonce(),
			new TimeStamp(new Date()), getPartnerID(), getBusinessUserID(), getSystemID(), product, details,
			new SecurityMedium(businessUser.getSecurityMedium()));
		EbicsNoPubKeyDigestsRequest request = new EbicsNoPubKeyDigestsRequest(protocolVersion, header);
		EbicsKeyManagementResponse response = (EbicsKeyManagementResponse)
			sendRequest(request, EbicsKeyManagementResponse.createParser(protocolVersion));
		response.checkOK();

		KeyManagementResponseDataTransfer dt = response.getBody().getDataTransfer();
		HPBResponseOrderData hpb = new HPBResponseOrderData(protocolVersion);
		try {
			SecretKeySpec key = decrypt(dt.getDataEncryption());
			InputStream is = getEncryptionHandler().decryptContent(key, new ByteArrayInputStream(dt.getOrderData()));
			EbicsHandler.parse(new InflaterInputStream(is), new EbicsRootParser(protocolVersion.getNamespace(), hpb));
		} catch (SAXException se) {
			throw new IOException("Invalid HPB order data", se);
		}
		EncryptionPubKeyInfo encr = hpb.getEncryptionPubKeyInfo();
		AuthenticationPubKeyInfo auth = hpb.getAuthenticationPubKeyInfo();
		RSAPublicKey encrKey = encr.getPubKeyValue().getRSAKeyValue().getPublicKey();
		RSAPublicKey authKey = auth.getPubKeyValue().getRSAKeyValue().getPublicKey();
		getBank().setBankKeys(
			encr, EncryptionHandler.getInstance(encr.getEncryptionVersion()).getHash(encrKey),
			auth, AuthenticationHandler.getInstance(auth.getAuthenticationVersion()).getHash(authKey));
	}

	/** The bank parameters (HPD), fetched once and kept in the EbicsBank with their time */
	public HPDResponseOrderData getBankParameters() throws IOException, EbicsException
	{
		EbicsBank bank = getBank();
		if (bank.getBankParameters() == null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			new FileTransfer(this).fetchFile(OrderType.HPD, null, null, bos);
			HPDResponseOrderData hpd = new HPDResponseOrderData(protocolVersion);
			try {
				EbicsHandler.parse(new ByteArrayInputStream(bos.toByteArray()), new EbicsRootParser(protocolVersion.getNamespace(), hpd));
			} catch (SAXException se) {
				throw new IOException("Invalid HPD order data", se);
			}
			bank.setBankParameters(new Date(), hpd);
		}
		return bank.getBankParameters();
	}

	/** The transaction key the bank sent, decrypted with the system user's encryption key */
	public SecretKeySpec decrypt(DataEncryption dataEncryption) throws EbicsException
	{
		EncryptionHandler eh = getEncryptionHandler();
		if (!eh.verifyDigest(dataEncryption.getEncryptionPubKeyDigest(), systemUser.getEncryptionKey()))
			throw new InvalidRequestContentException();
		return eh.getDecoded(systemUser.decrypt(eh.getVersion(), dataEncryption.getTransactionKey().getValue()));
	}

	public EbicsResponse sendSignedRequest(EbicsRequest request) throws IOException, EbicsException
	{
		return sendSignedRequest(createLogFile(), request);
	}

	/**
	 * Authenticates and sends the request, and checks the return codes of the answer. The log
	 * file (null for none) gets the request and the answer. An order ID the bank gave out becomes
	 * lastOrderID when the session has none.
	 */
	public EbicsResponse sendSignedRequest(File logFile, EbicsRequest request) throws IOException, EbicsException
	{
		EbicsResponse response = (EbicsResponse) send(logFile, request, EbicsResponse.createParser(protocolVersion));
		response.logFile = logFile;
		if (lastOrderID == null)
			lastOrderID = response.getHeader().getMutable().getOrderID();
		response.checkOK();
		return response;
	}

	/**
	 * Sends a key-management request, authenticated if it carries an AuthSignature, and returns
	 * the parsed answer unchecked.
	 */
	public EbicsRootElement sendRequest(EbicsRootElement request, ElementParser parser) throws IOException, EbicsException
	{
		File logFile = createLogFile();
		EbicsRootElement response = send(logFile, request, parser);
		if (response instanceof EbicsKeyManagementResponse)
			((EbicsKeyManagementResponse) response).logFile = logFile;
		return response;
	}

	private EbicsRootElement send(File logFile, EbicsRootElement request, ElementParser parser) throws IOException
	{
		if (request instanceof AuthenticableRootElement)
			authenticate((AuthenticableRootElement) request);
		byte[] bytes = toBytes(request);
		log(logFile, bytes);
		EbicsHttpEngine engine = new EbicsHttpEngineImpl();
		OutputStream os = engine.getOutputStream(getBank().getURL());
		os.write(bytes);
		os.close();
		InputStream is = engine.getInputStream();
		try {
			bytes = is.readAllBytes();
		} finally {
			is.close();
		}
		log(logFile, bytes);
		try {
			return (EbicsRootElement) EbicsHandler.parse(new ByteArrayInputStream(bytes), parser);
		} catch (SAXException se) {
			throw new IOException("Invalid response from the bank", se);
		}
	}

	/**
	 * Adds the X001/X002 signature: the digest of the elements with authenticate="true" goes into
	 * SignedInfo, and the system user signs the digest of the canonical SignedInfo.
	 */
	private void authenticate(AuthenticableRootElement request) throws IOException
	{
		EbicsRootElement root = (EbicsRootElement) request;
		request.setAuthSignature(null);
		byte[] digest = digest(root, new EbicsSignatureContentHandler());
		Signature signature = new Signature(getAuthenticationHandler().getVersion(), digest);
		request.setAuthSignature(signature);
		byte[] signedInfo = digest(root, new SignedInfoSignatureContentHandler());
		signature.setSignatureValue(systemUser.authenticate(getAuthenticationHandler().getVersion(), signedInfo));
	}

	private static byte[] digest(EbicsRootElement root, SignatureContentHandler sch) throws IOException
	{
		EbicsHandler handler = new EbicsHandler(AnyElement.PARSER);
		handler.setSignatureHandler(sch);
		try {
			handler.parse(new ByteArrayInputStream(toBytes(root)));
		} catch (SAXException se) {
			throw new IOException(se);
		}
		return sch.digest().digest();
	}

	private static byte[] toBytes(EbicsRootElement root) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new EbicsPrintStream(bos).printOut(root);
		return bos.toByteArray();
	}

	private UserID getSystemID()
	{
		return systemUser != businessUser ? new UserID(systemUser.getUserID()) : null;
	}

	private static Nonce createNonce()
	{
		byte[] nonce = new byte[16];
		RANDOM.nextBytes(nonce);
		return new Nonce(nonce);
	}

	/** A new file in logDir for one request and its answer, or null when logDir is not set */
	public static File createLogFile() throws IOException
	{
		if (logDir == null)
			return null;
		return File.createTempFile("ebics", ".log", logDir);
	}

	/**
	 * Writes the plain signature data and order data of the transfer into the log file (if not
	 * null), appended or from the start.
	 */
	public void logData(File logFile, DataTransfer dataTransfer, boolean append) throws IOException
	{
		if (logFile == null)
			return;
		OutputStream os = new FileOutputStream(logFile, append);
		try {
			InputStream is = dataTransfer.getSignatureStream();
			if (is != null)
				is.transferTo(os);
			if (dataTransfer.hasOrderData())
				dataTransfer.getOrderData().transferTo(os);
		} catch (EbicsException e) {
			throw new IOException(e);
		} finally {
			os.close();
		}
	}

	private static void log(File logFile, byte[] bytes) throws IOException
	{
		if (logFile == null)
			return;
		OutputStream os = new FileOutputStream(logFile, true);
		try {
			os.write(bytes);
			os.write('\n');
		} finally {
			os.close();
		}
	}
}
