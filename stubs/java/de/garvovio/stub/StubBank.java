/*
 * Stand-in for a real EBICS bank server, for the tests and the example only (not part of the
 * library). An HTTPS server on 127.0.0.1 that answers the requests of this library: it parses them
 * with the library's schema classes, checks the authentication signatures with the JDK, keeps its
 * users, keys, orders and downloads in memory and prints its answers with the schema classes.
 */
package de.garvovio.stub;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.h000.EbicsHEVRequest;
import de.garvovio.ebics.schema.keymgmtrequest.EbicsNoPubKeyDigestsRequest;
import de.garvovio.ebics.schema.keymgmtrequest.EbicsUnsecuredRequest;
import de.garvovio.ebics.schema.keymgmtrequest.EbicsUnsignedRequest;
import de.garvovio.ebics.schema.keymgmtrequest.NoPubKeyDigestsRequestStaticHeader;
import de.garvovio.ebics.schema.keymgmtrequest.UnsecuredRequestStaticHeader;
import de.garvovio.ebics.schema.keymgmtresponse.EbicsKeyManagementResponse;
import de.garvovio.ebics.schema.keymgmtresponse.KeyManagementResponseBody;
import de.garvovio.ebics.schema.keymgmtresponse.KeyManagementResponseDataTransfer;
import de.garvovio.ebics.schema.keymgmtresponse.KeyManagementResponseHeader;
import de.garvovio.ebics.schema.keymgmtresponse.KeyManagementResponseMutableHeader;
import de.garvovio.ebics.schema.orders.HIARequestOrderData;
import de.garvovio.ebics.schema.orders.HPBResponseOrderData;
import de.garvovio.ebics.schema.orders.HPDAccessParams;
import de.garvovio.ebics.schema.orders.HPDProtocolParams;
import de.garvovio.ebics.schema.orders.HPDResponseOrderData;
import de.garvovio.ebics.schema.orders.HPDVersion;
import de.garvovio.ebics.schema.request.EbicsRequest;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.s001.SignaturePubKeyInfoType;
import de.garvovio.ebics.schema.s001.SignaturePubKeyOrderData;
import de.garvovio.ebics.schema.signature.RSAKeyValue;
import de.garvovio.ebics.schema.signature.Signature;
import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.DataEncryption;
import de.garvovio.ebics.schema.types.EncryptionPubKeyDigest;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;
import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.Nonce;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.PubKeyValue;
import de.garvovio.ebics.schema.types.ReturnCode;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.util.HexTool;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.xml.sax.SAXException;

/**
 * The stand-in bank. Create it with its host ID, add the customer users with
 * {@link #addUser(String, String)}, {@link #start()} it, and point the library's EbicsBankImpl at
 * {@link #getURL()}; {@link #getClientSSLContext()} makes the client trust its certificate.
 */
public class StubBank {
	static final SecureRandom RANDOM = new SecureRandom();
	/** Downloads go in segments of this many bytes (after compression and encryption) */
	static final int SEGMENT_SIZE = 750000;

	final String hostId;
	final KeyPair authKeys;
	final KeyPair encrKeys;
	final Map<String, StubUser> users = new HashMap<String, StubUser>();
	final List<StubOrder> orders = new ArrayList<StubOrder>();
	final List<StubOrder> pending = new ArrayList<StubOrder>();
	final Map<String, List<Download>> downloads = new HashMap<String, List<Download>>();
	private final Map<String, Integer> requiredSignatures = new HashMap<String, Integer>();
	private final Set<String> nonces = new HashSet<String>();
	private final StubTransactions transactions = new StubTransactions(this);
	final StubDistributedSignature distributedSignature = new StubDistributedSignature(this);
	final StubKeyOrders keyOrders = new StubKeyOrders(this);
	final StubCustomerOrders customerOrders = new StubCustomerOrders(this);
	private int orderCounter;
	private String institute = "Stand-in Bank";
	private boolean preValidation;
	private HttpsServer server;
	private X509Certificate certificate;

	/** Makes the bank's own authentication and encryption keys */
	public StubBank(String hostId) throws GeneralSecurityException {
		this.hostId = hostId;
		this.authKeys = StubCrypto.rsaKeys(2048);
		this.encrKeys = StubCrypto.rsaKeys(2048);
	}

	/** Listens on the loopback address (127.0.0.1) on a free port, with a new certificate for CN=localhost */
	public synchronized void start() throws IOException, GeneralSecurityException {
		KeyPair tlsKeys = StubCrypto.rsaKeys(2048);
		X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		gen.setIssuerDN(new X500Principal("CN=localhost"));
		gen.setSubjectDN(new X500Principal("CN=localhost"));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 24 * 3600000L));
		gen.setPublicKey(tlsKeys.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		// version 1: the client trusts this very certificate as its anchor
		certificate = gen.generate(tlsKeys.getPrivate());
		char[] password = "stub".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("tls", tlsKeys.getPrivate(), password, new Certificate[] { certificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/ebics", this::handle);
		server.start();
	}

	public synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	public URL getURL() {
		try {
			return new URL("https://localhost:" + server.getAddress().getPort() + "/ebics");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A TLS context that trusts this bank's certificate (for EbicsHttpEngineImpl.setSSLContext) */
	public SSLContext getClientSSLContext() throws GeneralSecurityException, IOException {
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("bank", certificate);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	public String getHostId() { return hostId; }

	public RSAPublicKey getAuthenticationKey() { return (RSAPublicKey) authKeys.getPublic(); }

	public RSAPublicKey getEncryptionKey() { return (RSAPublicKey) encrKeys.getPublic(); }

	/** Makes the user known to the bank; it has no keys until INI and HIA */
	public synchronized StubUser addUser(String partnerId, String userId) {
		StubUser user = new StubUser(partnerId, userId);
		users.put(partnerId + '/' + userId, user);
		return user;
	}

	public synchronized StubUser getUser(String partnerId, String userId) {
		return users.get(partnerId + '/' + userId);
	}

	/** The orders the bank received and executed, of one order type (an FUL's full one), oldest first */
	public synchronized List<StubOrder> getUploads(String orderType) {
		List<StubOrder> list = new ArrayList<StubOrder>();
		for (StubOrder o : orders)
			if (o.key().equals(orderType))
				list.add(o);
		return list;
	}

	/** The orders that still lack signatures (see {@link #setRequiredSignatures}), oldest first */
	public synchronized List<StubOrder> getPendingOrders() {
		return new ArrayList<StubOrder>(pending);
	}

	/** Content the bank hands out for the order type, dated now */
	public void putDownload(String orderType, byte[] content) {
		putDownload(orderType, new Date(), content);
	}

	/**
	 * Without a date range a download gets all content of its order type not yet fetched with a
	 * positive receipt (and marks it fetched); with a date range all content dated within it.
	 */
	public synchronized void putDownload(String orderType, Date date, byte[] content) {
		List<Download> list = downloads.get(orderType);
		if (list == null)
			downloads.put(orderType, list = new ArrayList<Download>());
		list.add(new Download(date, content));
	}

	/**
	 * How many signatures an order of the type needs before the bank executes it (1 unless set);
	 * with fewer it is kept pending.
	 */
	public synchronized void setRequiredSignatures(String orderType, int count) {
		requiredSignatures.put(orderType, count);
	}

	synchronized int getRequiredSignatures(String orderType) {
		Integer i = requiredSignatures.get(orderType);
		return i == null ? 1 : i;
	}

	/** Whether HPD announces prevalidation */
	public synchronized void setPreValidation(boolean preValidation) { this.preValidation = preValidation; }

	public synchronized void setInstitute(String institute) { this.institute = institute; }

	/** Customer settings (addresses, accounts, order types), FUL files and prevalidations */
	public StubCustomerOrders getCustomerOrders() { return customerOrders; }

	static final class Download {
		final Date date;
		final byte[] content;
		boolean delivered;

		Download(Date date, byte[] content) {
			this.date = date;
			this.content = content;
		}
	}

	/** What a download of the type gets now: see {@link #putDownload(String, Date, byte[])} */
	synchronized List<Download> getDownloads(String orderType, Date start, Date end) {
		List<Download> list = new ArrayList<Download>();
		if (downloads.containsKey(orderType))
			for (Download d : downloads.get(orderType))
				if (start == null ? !d.delivered : !d.date.before(start) && d.date.before(end))
					list.add(d);
		return list;
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		int status = 200;
		try {
			answer = process(exchange.getRequestBody().readAllBytes());
		} catch (Exception e) {
			e.printStackTrace();
			answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			status = 500;
		}
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=UTF-8" : "text/plain");
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream os = exchange.getResponseBody();
		os.write(answer);
		os.close();
	}

	/** Parses the request, keeping the canonical forms its authentication signature covers */
	synchronized byte[] process(byte[] request) throws Exception {
		StubCrypto.Canonical auth = new StubCrypto.Canonical(false);
		StubCrypto.Canonical signedInfo = new StubCrypto.Canonical(true);
		auth.setNextHandler(signedInfo);
		EbicsHandler handler = new EbicsHandler(new RequestParser());
		handler.setSignatureHandler(auth);
		EbicsElement root = handler.parse(new ByteArrayInputStream(request));
		if (root instanceof EbicsHEVRequest)
			return toBytes(customerOrders.hev((EbicsHEVRequest) root));
		if (root instanceof EbicsUnsecuredRequest)
			return toBytes(unsecured((EbicsUnsecuredRequest) root));
		if (root instanceof EbicsUnsignedRequest)
			return toBytes(keyOrders.unsigned((EbicsUnsignedRequest) root));
		if (root instanceof EbicsNoPubKeyDigestsRequest)
			return toBytes(hpb((EbicsNoPubKeyDigestsRequest) root, auth.bytes(), signedInfo.bytes()));
		return toBytes(transactions.process((EbicsRequest) root, auth.bytes(), signedInfo.bytes()));
	}

	/** Picks the root element by its name, in the namespace of its protocol version */
	private static class RequestParser extends ElementParser {
		@Override
		protected ElementParser createChild(String uri, String localName, String qName) {
			if (EbicsHEVRequest.NS.equals(uri) && localName.equals("ebicsHEVRequest") && allowChild(0))
				return new EbicsHEVRequest().createParser();
			ProtocolVersion pv = ProtocolVersion.fromNameSpace(uri);
			if (pv == null || !allowChild(0))
				return null;
			if (localName.equals("ebicsRequest"))
				return EbicsRequest.createParser(pv);
			if (localName.equals("ebicsUnsignedRequest"))
				return EbicsUnsignedRequest.createParser(pv);
			if (localName.equals("ebicsUnsecuredRequest"))
				return EbicsUnsecuredRequest.createParser(pv);
			if (localName.equals("ebicsNoPubKeyDigestsRequest"))
				return EbicsNoPubKeyDigestsRequest.createParser(pv);
			return null;
		}

		@Override
		protected EbicsElement endElement() throws SAXException {
			checkLastMandatory(0);
			return null;
		}
	}

	static byte[] toBytes(EbicsRootElement root) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new EbicsPrintStream(bos).printOut(root);
		return bos.toByteArray();
	}

	static byte[] deflate(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(bos);
		dos.write(data);
		dos.close();
		return bos.toByteArray();
	}

	static EbicsElement parse(byte[] data, String namespace, EbicsRootElement root) throws IOException, SAXException {
		return EbicsHandler.parse(new ByteArrayInputStream(data), new EbicsRootParser(namespace, root));
	}

	StubUser user(String partnerId, String userId) {
		return users.get(partnerId + '/' + userId);
	}

	/**
	 * Null when the user is ready and the request carries its valid X001/X002 signature: the digest
	 * of the authenticated elements and the signature over the canonical SignedInfo; else the code to
	 * answer with.
	 */
	ReturnCode authenticate(StubUser user, Signature signature, byte[] authenticated, byte[] signedInfo)
		throws GeneralSecurityException {
		if (user == null)
			return ReturnCode.EBICS_USER_UNKNOWN;
		if (!user.isReady())
			return ReturnCode.EBICS_INVALID_USER_OR_USER_STATE;
		boolean x001 = user.authenticationVersion == 1;
		if (signature == null || signature.getSignatureValue() == null
			|| !signature.getSignatureMethod().equals(x001 ? Signature.RSA_SHA1 : Signature.RSA_SHA256)
			|| !Arrays.equals(StubCrypto.hash(x001, authenticated), signature.getDigestValue())
			|| !StubCrypto.verifyAuthentication(user.authenticationVersion, user.authenticationKey, signedInfo,
				signature.getSignatureValue()))
			return ReturnCode.EBICS_AUTHENTICATION_FAILED;
		return null;
	}

	/** False when the nonce was seen before (a replayed request) */
	boolean freshNonce(Nonce nonce) {
		return nonces.add(HexTool.toHex(nonce.getValue()));
	}

	/** From H004 on the bank gives out the order IDs; before, the customer's is kept */
	OrderID orderID(ProtocolVersion pv, OrderID given) {
		if (given != null || pv.getVersion() < 4)
			return given;
		String s = Integer.toString(++orderCounter % 46656, 36).toUpperCase();
		return new OrderID("B" + "000".substring(s.length()) + s);
	}

	/** The transaction key for the user's encryption key: its digest and the key RSA-encrypted */
	static DataEncryption dataEncryption(StubUser user, byte[] key) throws GeneralSecurityException {
		boolean e001 = user.encryptionVersion == 1;
		EncryptionPubKeyDigest digest = new EncryptionPubKeyDigest(StubCrypto.keyDigest(e001, user.encryptionKey),
			e001 ? "http://www.w3.org/2000/09/xmldsig#sha1" : "http://www.w3.org/2001/04/xmlenc#sha256",
			EncryptionVersion.getInstance(user.encryptionVersion));
		return new DataEncryption(digest, new Base64Element(StubCrypto.rsaEncrypt(user.encryptionKey, key)));
	}

	static byte[] transactionKey() {
		byte[] key = new byte[16];
		RANDOM.nextBytes(key);
		return key;
	}

	static EbicsKeyManagementResponse keyResponse(ProtocolVersion pv, ReturnCode code, OrderID orderID,
		KeyManagementResponseDataTransfer dataTransfer, AuthenticatedReturnCode bodyCode) {
		KeyManagementResponseMutableHeader mutable = new KeyManagementResponseMutableHeader(Locale.getDefault(), code);
		if (pv.getVersion() >= 4)
			mutable.setOrderID(orderID);
		KeyManagementResponseBody body = new KeyManagementResponseBody(bodyCode);
		body.setDataTransfer(dataTransfer);
		return new EbicsKeyManagementResponse(pv, new KeyManagementResponseHeader(mutable), body);
	}

	static EbicsKeyManagementResponse keyResponse(ProtocolVersion pv, ReturnCode code) {
		return keyResponse(pv, code, null, null, AuthenticatedReturnCode.EBICS_OK);
	}

	/** INI (signature key, as XML or in the compact A004 form) and HIA (authentication and encryption keys) */
	private EbicsKeyManagementResponse unsecured(EbicsUnsecuredRequest request) throws Exception {
		ProtocolVersion pv = request.getVersion();
		UnsecuredRequestStaticHeader sh = request.getHeader().getStatic();
		String orderType = sh.getOrderDetails().getOrderType().getValue();
		if (!hostId.equals(sh.getHostID().getValue()))
			return keyResponse(pv, ReturnCode.EBICS_UNKNOWN_HOSTID);
		StubUser user = user(sh.getPartnerID().getValue(), sh.getUserID().getValue());
		if (user == null)
			return keyResponse(pv, ReturnCode.EBICS_USER_UNKNOWN);
		if (user.locked)
			return keyResponse(pv, ReturnCode.EBICS_INVALID_USER_OR_USER_STATE);
		byte[] data = request.getBody().getDataTransfer().getOrderData().readAllBytes();
		if (orderType.equals("INI")) {
			if (user.signatureKey != null)
				return keyResponse(pv, ReturnCode.EBICS_INVALID_USER_OR_USER_STATE);
			if (!setSignatureKey(user, data))
				return keyResponse(pv, ReturnCode.EBICS_OK, null, null, AuthenticatedReturnCode.EBICS_INVALID_ORDER_DATA_FORMAT);
		} else if (orderType.equals("HIA")) {
			if (user.authenticationKey != null)
				return keyResponse(pv, ReturnCode.EBICS_INVALID_USER_OR_USER_STATE);
			HIARequestOrderData hia = new HIARequestOrderData(pv);
			parse(data, pv.getNamespace(), hia);
			if (!hia.getPartnerID().getValue().equals(user.partnerId) || !hia.getUserID().getValue().equals(user.userId))
				return keyResponse(pv, ReturnCode.EBICS_OK, null, null, AuthenticatedReturnCode.EBICS_INVALID_ORDER_DATA_FORMAT);
			user.authenticationVersion = hia.getAuthenticationPubKeyInfo().getAuthenticationVersion().getVersion();
			user.authenticationKey = hia.getAuthenticationPubKeyInfo().getPubKeyValue().getRSAKeyValue().getPublicKey();
			user.encryptionVersion = hia.getEncryptionPubKeyInfo().getEncryptionVersion().getVersion();
			user.encryptionKey = hia.getEncryptionPubKeyInfo().getPubKeyValue().getRSAKeyValue().getPublicKey();
		} else {
			return keyResponse(pv, ReturnCode.EBICS_INVALID_ORDER_TYPE);
		}
		return keyResponse(pv, ReturnCode.EBICS_OK, orderID(pv, sh.getOrderDetails().getOrderID()), null,
			AuthenticatedReturnCode.EBICS_OK);
	}

	/** The signature key of INI (or PUB): S001 XML order data or the compact A004 record */
	boolean setSignatureKey(StubUser user, byte[] data) {
		try {
			return readSignatureKey(user, data);
		} catch (Exception e) {
			return false;
		}
	}

	private boolean readSignatureKey(StubUser user, byte[] data) throws Exception {
		String s = new String(data, StandardCharsets.UTF_8).trim();
		if (s.startsWith("<")) {
			SignaturePubKeyOrderData od = new SignaturePubKeyOrderData();
			parse(data, "http://www.ebics.org/S001", od);
			if (!od.getPartnerID().getValue().equals(user.partnerId) || !od.getUserID().getValue().equals(user.userId))
				return false;
			SignaturePubKeyInfoType info = od.getSignaturePubKeyInfo();
			user.signatureVersion = info.getSignatureVersion().getVersion();
			user.signatureKey = info.getPubKeyValue().getRSAKeyValue().getPublicKey();
		} else {
			RSAPublicKey key = StubCrypto.parseA004(data);
			if (!s.substring(756, 764).trim().equals(user.userId))
				return false;
			user.signatureVersion = 4;
			user.signatureKey = key;
		}
		return true;
	}

	/** HPB: the bank's keys, encrypted for the user who sent the (authenticated) request */
	private EbicsKeyManagementResponse hpb(EbicsNoPubKeyDigestsRequest request, byte[] authenticated, byte[] signedInfo)
		throws Exception {
		ProtocolVersion pv = request.getVersion();
		NoPubKeyDigestsRequestStaticHeader sh = request.getHeader().getStatic();
		if (!hostId.equals(sh.getHostID().getValue()))
			return keyResponse(pv, ReturnCode.EBICS_UNKNOWN_HOSTID);
		StubUser user = user(sh.getPartnerID().getValue(),
			(sh.getSystemID() != null ? sh.getSystemID() : sh.getUserID()).getValue());
		ReturnCode rc = authenticate(user, request.getAuthSignature(), authenticated, signedInfo);
		if (rc != null)
			return keyResponse(pv, rc);
		if (!freshNonce(sh.getNonce()))
			return keyResponse(pv, ReturnCode.EBICS_TX_MESSAGE_REPLAY);
		if (!sh.getOrderDetails().getOrderType().getValue().equals("HPB"))
			return keyResponse(pv, ReturnCode.EBICS_INVALID_ORDER_TYPE);
		boolean h002 = pv.equals(ProtocolVersion.H002);
		HPBResponseOrderData hpb = new HPBResponseOrderData(pv,
			new AuthenticationPubKeyInfo(new PubKeyValue(new RSAKeyValue(getAuthenticationKey())),
				h002 ? AuthenticationVersion.X001 : AuthenticationVersion.X002),
			new EncryptionPubKeyInfo(new PubKeyValue(new RSAKeyValue(getEncryptionKey())),
				h002 ? EncryptionVersion.E001 : EncryptionVersion.E002),
			new HostID(hostId));
		byte[] key = transactionKey();
		byte[] data = StubCrypto.encrypt(user.encryptionVersion, key, deflate(EbicsPrintStream.toByteArray(hpb)));
		return keyResponse(pv, ReturnCode.EBICS_OK, null,
			new KeyManagementResponseDataTransfer(dataEncryption(user, key), data), AuthenticatedReturnCode.EBICS_OK);
	}

	/** HPD: the bank's address, the versions it speaks and the options it offers */
	synchronized HPDResponseOrderData hpd(ProtocolVersion pv) {
		List<HPDAccessParams.HPDUrl> urls = new ArrayList<HPDAccessParams.HPDUrl>();
		urls.add(new HPDAccessParams.HPDUrl(getURL().toString(), null));
		HPDAccessParams access = new HPDAccessParams(urls, new SimpleStringElement(institute));
		access.setHostID(new HostID(hostId));
		HPDProtocolParams protocol = new HPDProtocolParams(new HPDVersion(
			Arrays.asList(ProtocolVersion.H002, ProtocolVersion.H003, ProtocolVersion.H004),
			Arrays.asList(AuthenticationVersion.X001, AuthenticationVersion.X002),
			Arrays.asList(EncryptionVersion.E001, EncryptionVersion.E002),
			Arrays.asList(SignatureVersion.A004, SignatureVersion.A005, SignatureVersion.A006)));
		protocol.setRecovery(false);
		protocol.setPreValidation(preValidation);
		protocol.setDownloadableOrderData(true);
		return new HPDResponseOrderData(pv, access, protocol);
	}
}
