/*
 * Builds and sends EBICS key-management orders for the session's business user: an SPR access
 * lock, public-key orders (INI, HIA, HSA, PUB, HCA, HCS) and the H3K certificate order. Each
 * instance wraps one EbicsSession, reading its users, partner, product, protocol version and
 * handlers, and reading or writing session.lastOrderID. Orders travel one of three ways: HCA, HCS
 * and PUB order data goes up through FileTransfer.sendFile. INI, HIA, HSA and H3K go as unsecured
 * or unsigned key-management requests through session.sendRequest, checked with checkOK. SPR goes
 * as a signed, encrypted initialisation request through sendSignedRequest. The static build
 * methods take protocol version, partner and user as arguments, so order data can be made without
 * a session, and the instance build methods fill these in from the session.
 */
package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.h003.HCSRequestOrderData;
import de.garvovio.ebics.schema.h004.AuthenticationCertificateInfoType;
import de.garvovio.ebics.schema.h004.EncryptionCertificateInfoType;
import de.garvovio.ebics.schema.h004.H3KRequestOrderData;
import de.garvovio.ebics.schema.h004.SignatureCertificateInfoType;
import de.garvovio.ebics.schema.keymgmtrequest.EbicsUnsecuredRequest;
import de.garvovio.ebics.schema.keymgmtrequest.EbicsUnsignedRequest;
import de.garvovio.ebics.schema.keymgmtrequest.UnsecuredRequestBody;
import de.garvovio.ebics.schema.keymgmtrequest.UnsecuredRequestDataTransfer;
import de.garvovio.ebics.schema.keymgmtrequest.UnsecuredRequestHeader;
import de.garvovio.ebics.schema.keymgmtrequest.UnsecuredRequestOrderDetails;
import de.garvovio.ebics.schema.keymgmtrequest.UnsecuredRequestStaticHeader;
import de.garvovio.ebics.schema.keymgmtrequest.UnsignedRequestBody;
import de.garvovio.ebics.schema.keymgmtrequest.UnsignedRequestDataTransfer;
import de.garvovio.ebics.schema.keymgmtrequest.UnsignedRequestHeader;
import de.garvovio.ebics.schema.keymgmtrequest.UnsignedRequestStaticHeader;
import de.garvovio.ebics.schema.keymgmtresponse.EbicsKeyManagementResponse;
import de.garvovio.ebics.schema.orders.HCARequestOrderData;
import de.garvovio.ebics.schema.orders.HIARequestOrderData;
import de.garvovio.ebics.schema.orders.HSARequestOrderData;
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
import de.garvovio.ebics.schema.s001.SignaturePubKeyInfoType;
import de.garvovio.ebics.schema.s001.SignaturePubKeyOrderData;
import de.garvovio.ebics.schema.signature.RSAKeyValue;
import de.garvovio.ebics.schema.signature.X509Data;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;
import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.NumSegments;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.PubKeyValue;
import de.garvovio.ebics.schema.types.SecurityMedium;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.schema.types.TransactionPhase;
import de.garvovio.ebics.schema.types.UserID;
import de.garvovio.ebics.security.AuthenticationHandler;
import de.garvovio.ebics.security.EncryptionHandler;
import de.garvovio.ebics.security.SignatureHandler;
import de.garvovio.zkasecurity.A004PublicKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.List;

public class KeyManagement {

	/**
	 * Shared by every method: it supplies users, partner, product and handlers, and its
	 * lastOrderID is what each send method returns.
	 */
	private final EbicsSession session;
	
	/**
	 * One-byte payload whose digest the business user signs for the SPR order; the bytes
	 * themselves are not put into the request.
	 */
	private static final byte[] SPR_BYTES = { 0x20 };
	
	public KeyManagement(EbicsSession session) {
		this.session = session;
	}

	/**
	 * Passes null so that session.nextOrderID picks the order ID itself.
	 */
	public OrderID lockAccess() throws IOException, EbicsException {
		return lockAccess(null);
	}
	
	/**
	 * Sends SPR with attribute UZHNN as a signed initialisation request whose data transfer holds
	 * only the user's signature data. The caller can propose an order ID through nextOrderID, and
	 * the method returns session.lastOrderID as sendRequest leaves it.
	 */
	public OrderID lockAccess(OrderID proposed) throws IOException, EbicsException {
		Static sh = 
			 session.createStaticHeader(
			    OrderType.SPR,
			    session.nextOrderID(OrderType.SPR, proposed),
				OrderAttribute.UZHNN,
				new SecurityMedium(session.businessUser.getSecurityMedium()), 
				new StandardOrderParams(null));
		
		// The digest algorithm follows the business user's signature version, and it is applied to
		// SPR_BYTES alone.
		byte[] digest = SignatureHandler.getInstance(session.businessUser.getSignatureVersion())
			.getMessageDigest().digest(SPR_BYTES);

		// Only the initialisation phase is built here; the Mutable header gets null as its second
		// argument.
		Header header = new Header(sh, new Mutable(TransactionPhase.INITIALIZATION, null));

		// One timestamp is taken and handed to the signature data.
		Date now = new Date();
		
		UserSignatureData usd = new UserSignatureData(session.getProtocolVersion());
		// Adds the business user's signature over the digest to usd, with the labels "memory" and
		// "SPR".
		session.addSignatureData(usd, session.businessUser, digest, "memory", now, "SPR");

		DataTransfer dataTransfer = new DataTransfer();
		dataTransfer.setSignatureData(usd);

		sh.getInitialisation().setNumSegments(new NumSegments(0)); // TODO: really required?

		// The same log file is passed to logData here and to sendSignedRequest later, so both
		// steps write to one log.
		File logFile = EbicsSession.createLogFile();
		// logData runs before encrypt is called, so what it records is the transfer in its state
		// before encryption.
		session.logData(logFile, dataTransfer, false);
		
		// perform encryption and segmentation, with segmentSize set to null
		dataTransfer.encrypt(session.getEncryptionHandler(), session.getBankEncrKey(), session.bankEncrDigest, null);
		
		// The initialisation body gets null as its first argument and the encrypted data transfer
		// as its second.
		Body body = new Body(new Body.InitialisationBody(null, dataTransfer));
		EbicsRequest ebics = new EbicsRequest(session.getProtocolVersion(), header, body);
		
		// Signing and sending are left to the session. Any error it raises propagates as
		// IOException or EbicsException.
		session.sendSignedRequest(logFile, ebics);

		return session.lastOrderID;
	}
	
	/**
	 * Convenience form without certificates; null lists lead buildHCA to attach no X509Data.
	 */
	public OrderID sendHCA(RSAPublicKey newAuthKey, RSAPublicKey newEncrKey) throws IOException, EbicsException {
		return sendHCA(newAuthKey, null, newEncrKey, null);
	}
	
	/**
	 * Serialises the HCA order data for the session's user, then uploads it as order type HCA
	 * through a new FileTransfer and returns the order ID that sendFile yields.
	 */
	public OrderID sendHCA(RSAPublicKey newAuthKey, List<X509Certificate> authCerts, RSAPublicKey newEncrKey, List<X509Certificate> encrCerts) throws IOException, EbicsException {

			FileTransfer transfer = new FileTransfer(session);

			return transfer.sendFile(
					buildHCARequest(newAuthKey, authCerts, newEncrKey, encrCerts),
					OrderType.HCA,
					null,
					false);
	}

	/**
	 * Takes protocol version, partner ID and business user ID from the session and delegates to
	 * the static builder.
	 */
	public byte[] buildHCARequest(RSAPublicKey newAuthKey, List<X509Certificate> authCerts, RSAPublicKey newEncrKey, List<X509Certificate> encrCerts) {
		return buildHCA(session.getProtocolVersion(), session.getPartnerID(), session.getBusinessUserID(), newAuthKey, authCerts, newEncrKey, encrCerts);
	}
	
	/**
	 * Versions come from the handlers for the given protocol version, not from the session's
	 * handlers. A certificate list that is null and one that is empty are handled alike: neither
	 * adds X509Data. The order data is serialised with EbicsPrintStream.
	 */
	public static byte[] buildHCA(ProtocolVersion protocolVersion, PartnerID partnerId, UserID userid, RSAPublicKey newAuthKey, List<X509Certificate> authCerts, RSAPublicKey newEncrKey, List<X509Certificate> encrCerts) {

		EncryptionVersion ev = EncryptionHandler.getInstance(protocolVersion).getVersion();
		AuthenticationVersion av = AuthenticationHandler.getInstance(protocolVersion).getVersion();

		// The RSA public key is wrapped as an RSAKeyValue inside a PubKeyValue; the encryption key
		// below is wrapped the same way.
		PubKeyValue authenticationKey = new PubKeyValue(new RSAKeyValue(newAuthKey));
		AuthenticationPubKeyInfo authenticationPubKeyInfo = new AuthenticationPubKeyInfo(authenticationKey, av);
		if (authCerts != null && !authCerts.isEmpty())
			authenticationPubKeyInfo.setX509Data(new X509Data(authCerts));

		PubKeyValue encryptionKey = new PubKeyValue(new RSAKeyValue(newEncrKey));
		EncryptionPubKeyInfo encryptionPubKeyInfo = new EncryptionPubKeyInfo(encryptionKey, ev);
		if (encrCerts != null && !encrCerts.isEmpty())
			encryptionPubKeyInfo.setX509Data(new X509Data(encrCerts));

		HCARequestOrderData hca = new HCARequestOrderData(protocolVersion, authenticationPubKeyInfo, encryptionPubKeyInfo, partnerId, userid);

		return EbicsPrintStream.toByteArray(hca);
	}

	

	/**
	 * Same flow as sendHCA, but the order data holds signature, authentication and encryption
	 * keys, and it is uploaded as order type HCS.
	 */
	public OrderID sendHCS(SignatureVersion sigVersion, 
			RSAPublicKey newSigKey, List<X509Certificate> sigCerts, 
			RSAPublicKey newAuthKey, List<X509Certificate> authCerts,
		    RSAPublicKey newEncrKey, List<X509Certificate> encrCerts) throws IOException, EbicsException {
	
		FileTransfer transfer = new FileTransfer(session);
		
		return transfer.sendFile(
				buildHCSRequest(sigVersion, newSigKey, sigCerts, newAuthKey, authCerts, newEncrKey, encrCerts), 
				OrderType.HCS, 
				null,
				false);
	}

	/**
	 * Sends certificates only, with no bare keys, as an unsigned key-management request with
	 * attribute OZNNN. The order details get no order ID, so the ID comes from the response unless
	 * session.lastOrderID already holds one.
	 */
	public OrderID sendH3K(SignatureVersion sigVersion,
			List<X509Certificate> sigCerts, 
			List<X509Certificate> authCerts,
		    List<X509Certificate> encrCerts) throws IOException, EbicsException {

		// The order data is serialised first, because the signature below is computed over exactly
		// these bytes.
		byte[] h3kBytes = buildH3K(sigVersion, sigCerts, authCerts, encrCerts);
		
		EbicsBusinessUser businessUser = session.businessUser;
		EbicsPartner partner = session.systemUser.getPartner();

		UnsecuredRequestOrderDetails orderDetails = new UnsecuredRequestOrderDetails(OrderType.H3K, null, OrderAttribute.OZNNN);
		UnsignedRequestStaticHeader staticHeader = new UnsignedRequestStaticHeader(
			 new HostID(partner.getBank().getHostId()),
			 new PartnerID(partner.getPartnerID()),
			 new UserID(businessUser.getUserID()),
			 orderDetails,
			 new SecurityMedium(businessUser.getSecurityMedium()));
		
		// The session's product is put into the static header; the same is done for HIA, HSA and
		// INI.
		staticHeader.setProduct(session.product);

		UnsignedRequestHeader header = new UnsignedRequestHeader(staticHeader);
		
		// signature
		
		ByteArrayInputStream bis = new ByteArrayInputStream(h3kBytes);
		// The handler follows the business user's stored signature version, not the sigVersion
		// argument, which only goes into the order data.
		SignatureHandler sh = SignatureHandler.getInstance(businessUser.getSignatureVersion());
		UserSignatureData usd = new UserSignatureData(session.getProtocolVersion());
		// getDigest reads the whole byte stream, so the signature covers the complete serialised
		// H3K order data.
		session.addSignatureData(usd, session.businessUser, sh.getDigest(bis), "memory", new Date(), "H3K");
		
		// data transfer
		UnsignedRequestDataTransfer dataTransfer = new UnsignedRequestDataTransfer(usd, h3kBytes);

		UnsignedRequestBody body = new UnsignedRequestBody(dataTransfer);
		ProtocolVersion protocolVersion = session.getProtocolVersion();
		EbicsUnsignedRequest ebics = new EbicsUnsignedRequest(protocolVersion, header, body);

		// The response parser is created for the request's own version. The cast assumes that
		// parser yields an EbicsKeyManagementResponse.
		EbicsKeyManagementResponse rebics = 
			(EbicsKeyManagementResponse)session.sendRequest(ebics, EbicsKeyManagementResponse.createParser(ebics.getVersion()));
		
		// An ID already in session.lastOrderID is kept; only when it is null is the ID from the
		// response's mutable header taken.
		if (session.lastOrderID == null)
			session.lastOrderID = rebics.getHeader().getMutable().getOrderID();

		// checkOK comes after the order ID is captured, so the session holds the ID even when
		// checkOK throws.
		rebics.checkOK();

		return session.lastOrderID;
	}

	public byte[] buildH3K(SignatureVersion sigVersion,
			List<X509Certificate> sigCerts, 
			List<X509Certificate> authCerts,
		    List<X509Certificate> encrCerts) {

		// Fills protocol version, partner ID and business user ID from the session.
		return buildH3K(session.getProtocolVersion(), session.getPartnerID(), session.getBusinessUserID(), sigVersion, sigCerts, authCerts, encrCerts);
	}

	/**
	 * Unlike the key builders, each of the three certificate lists is always wrapped in X509Data,
	 * whether it is null or empty. The authentication and encryption versions come from the
	 * protocol version, and the signature version from sigVersion.
	 */
	public static byte[] buildH3K(ProtocolVersion protVersion,
			PartnerID partnerId, UserID userId, 
			SignatureVersion sigVersion, 
			List<X509Certificate> sigCerts, 
			List<X509Certificate> authCerts,
		    List<X509Certificate> encrCerts) {

		SignatureCertificateInfoType sci = new SignatureCertificateInfoType(new X509Data(sigCerts), sigVersion);
		AuthenticationCertificateInfoType aci = new AuthenticationCertificateInfoType(new X509Data(authCerts), AuthenticationHandler.getInstance(protVersion).getVersion());
		EncryptionCertificateInfoType eci = new EncryptionCertificateInfoType(new X509Data(encrCerts), EncryptionHandler.getInstance(protVersion).getVersion());

		H3KRequestOrderData h3k = new H3KRequestOrderData(sci, aci, eci, partnerId, userId);

		return EbicsPrintStream.toByteArray(h3k);
	}

	
	/**
	 * Instance form of buildHCS with protocol version, partner and business user taken from the
	 * session.
	 */
	public byte[] buildHCSRequest(SignatureVersion sigVersion, 
			RSAPublicKey newSigKey, List<X509Certificate> sigCerts, 
			RSAPublicKey newAuthKey, List<X509Certificate> authCerts,
		    RSAPublicKey newEncrKey, List<X509Certificate> encrCerts) {
		
		return buildHCS(session.getProtocolVersion(), session.getPartnerID(), session.getBusinessUserID(), 
				sigVersion, newSigKey, sigCerts, newAuthKey, authCerts, newEncrKey, encrCerts);
	}
	
	/**
	 * Builds HCS order data holding all three public keys, each with optional certificates
	 * attached only when its list is non-null and non-empty.
	 */
	public static byte[] buildHCS(ProtocolVersion pv,
			PartnerID partnerId,
			UserID userId, 
			SignatureVersion sigVersion, 
			RSAPublicKey newSigKey, List<X509Certificate> sigCerts, 
			RSAPublicKey newAuthKey, List<X509Certificate> authCerts,
		    RSAPublicKey newEncrKey, List<X509Certificate> encrCerts) {
		
		// Protocol versions below 3 are replaced by H003 before the handler lookups and the order
		// data are built. For example, a version reporting 2 yields H003 handler versions and H003
		// order data.
		if (pv.getVersion() < 3)
			pv = ProtocolVersion.H003;
		
		EncryptionVersion ev = EncryptionHandler.getInstance(pv).getVersion();
		AuthenticationVersion av = AuthenticationHandler.getInstance(pv).getVersion();

		PubKeyValue signatureKey = new PubKeyValue(new RSAKeyValue(newSigKey));
		SignaturePubKeyInfoType signaturePubKeyInfo = new SignaturePubKeyInfoType(signatureKey, sigVersion);
		if (sigCerts != null && !sigCerts.isEmpty())
			signaturePubKeyInfo.setX509Data(new X509Data(sigCerts));

		PubKeyValue authenticationKey = new PubKeyValue(new RSAKeyValue(newAuthKey));
		AuthenticationPubKeyInfo authenticationPubKeyInfo = new AuthenticationPubKeyInfo(authenticationKey, av);
		if (authCerts != null && !authCerts.isEmpty())
			authenticationPubKeyInfo.setX509Data(new X509Data(authCerts));

		PubKeyValue encryptionKey = new PubKeyValue(new RSAKeyValue(newEncrKey));
		EncryptionPubKeyInfo encryptionPubKeyInfo = new EncryptionPubKeyInfo(encryptionKey, ev);
		if (encrCerts != null && !encrCerts.isEmpty())
			encryptionPubKeyInfo.setX509Data(new X509Data(encrCerts));

		HCSRequestOrderData hcs = new HCSRequestOrderData(pv, 
				authenticationPubKeyInfo, encryptionPubKeyInfo, signaturePubKeyInfo, partnerId, userId);

		return EbicsPrintStream.toByteArray(hcs);
		
	}
	
	/**
	 * Sends HIA as an unsecured key-management request with attribute DZNNN and an ID from
	 * nextOrderID. It carries the authentication and encryption keys and no user signature.
	 */
	public OrderID sendHIA(RSAPublicKey encrKey, List<X509Certificate> encrCerts, RSAPublicKey authKey, List<X509Certificate> authCerts) throws IOException, EbicsException {

		EbicsBusinessUser businessUser = session.businessUser;
		EbicsPartner partner = session.systemUser.getPartner();

		// These versions come from the session's current handlers, unlike the static builders,
		// which look them up by protocol version.
		EncryptionVersion ev = session.getEncryptionHandler().getVersion();
		AuthenticationVersion av = session.getAuthenticationHandler().getVersion();

		// header
		UnsecuredRequestOrderDetails orderDetails = new UnsecuredRequestOrderDetails(OrderType.HIA, session.nextOrderID(OrderType.HIA, null), OrderAttribute.DZNNN);
		UnsecuredRequestStaticHeader staticHeader = new UnsecuredRequestStaticHeader(
			 new HostID(partner.getBank().getHostId()),
			 new PartnerID(partner.getPartnerID()),
			 new UserID(businessUser.getUserID()),
			 orderDetails,
			 new SecurityMedium(businessUser.getSecurityMedium()));
		
		staticHeader.setProduct(session.product);
		
		// Reference comparison: a system ID is added only when the business user and the system
		// user are different objects.
		if (businessUser != session.systemUser) {
			staticHeader.setSystemID(new UserID(session.systemUser.getUserID()));
		}

		UnsecuredRequestHeader header = new UnsecuredRequestHeader(staticHeader);
		
		// data transfer
		PubKeyValue authenticationKey = new PubKeyValue(new RSAKeyValue(authKey));
		AuthenticationPubKeyInfo authenticationPubKeyInfo = new AuthenticationPubKeyInfo(authenticationKey, av);

		PubKeyValue encryptionKey = new PubKeyValue(new RSAKeyValue(encrKey));
		EncryptionPubKeyInfo encryptionPubKeyInfo = new EncryptionPubKeyInfo(encryptionKey, ev);

		// Under H002 no certificates are attached, even when lists are given; under other versions
		// each non-empty list is attached to its key.
		if (!session.getProtocolVersion().equals(ProtocolVersion.H002)) {
			if (encrCerts != null && !encrCerts.isEmpty())
				encryptionPubKeyInfo.setX509Data(new X509Data(encrCerts));
			if (authCerts != null && !authCerts.isEmpty())
				authenticationPubKeyInfo.setX509Data(new X509Data(authCerts));
		}

		HIARequestOrderData hia = new HIARequestOrderData(session.getProtocolVersion(), 
				authenticationPubKeyInfo, encryptionPubKeyInfo, session.getPartnerID(), session.getBusinessUserID());

		// The data transfer takes the order data object itself rather than serialised bytes.
		UnsecuredRequestDataTransfer dataTransfer = new UnsecuredRequestDataTransfer(hia);

		UnsecuredRequestBody body = new UnsecuredRequestBody(dataTransfer);
		ProtocolVersion protocolVersion = session.getProtocolVersion();
		EbicsUnsecuredRequest ebics = new EbicsUnsecuredRequest(protocolVersion, header, body);

		EbicsKeyManagementResponse rebics = 
			(EbicsKeyManagementResponse) session.sendRequest(ebics, EbicsKeyManagementResponse.createParser(ebics.getVersion()));

		// Same order-ID rule as in sendH3K: the response's ID is used only when the session holds
		// none.
		if (session.lastOrderID == null)
			session.lastOrderID = rebics.getHeader().getMutable().getOrderID();

		rebics.checkOK();

		return session.lastOrderID;
	}

	/**
	 * Sends HSA as an unsigned request with attribute OZNNN and an ID from nextOrderID. The
	 * authentication and encryption keys, with no certificates, are signed by the business user.
	 * No system ID is set here, even when the system user differs.
	 */
	public OrderID sendHSA(RSAPublicKey encrKey, RSAPublicKey authKey) throws IOException, EbicsException {

		EbicsBusinessUser businessUser = session.businessUser;
		EbicsPartner partner = session.systemUser.getPartner();
		
		EncryptionVersion ev = session.getEncryptionHandler().getVersion();
		AuthenticationVersion av = session.getAuthenticationHandler().getVersion();

		// header
		UnsecuredRequestOrderDetails orderDetails = new UnsecuredRequestOrderDetails(OrderType.HSA, session.nextOrderID(OrderType.HSA, null), OrderAttribute.OZNNN);
		UnsignedRequestStaticHeader staticHeader = new UnsignedRequestStaticHeader(
			 new HostID(partner.getBank().getHostId()),
			 new PartnerID(partner.getPartnerID()),
			 new UserID(businessUser.getUserID()),
			 orderDetails,
			 new SecurityMedium(businessUser.getSecurityMedium()));
		
		staticHeader.setProduct(session.product);
		
		UnsignedRequestHeader header = new UnsignedRequestHeader(staticHeader);
		
		// data transfer
		PubKeyValue authenticationKey = new PubKeyValue(new RSAKeyValue(authKey));
		AuthenticationPubKeyInfo authenticationPubKeyInfo = new AuthenticationPubKeyInfo(authenticationKey, av);

		PubKeyValue encryptionKey = new PubKeyValue(new RSAKeyValue(encrKey));
		EncryptionPubKeyInfo encryptionPubKeyInfo = new EncryptionPubKeyInfo(encryptionKey, ev);

		HSARequestOrderData hsa = new HSARequestOrderData(
				session.getProtocolVersion(), 
			    authenticationPubKeyInfo, encryptionPubKeyInfo,
				session.getPartnerID(), session.getBusinessUserID());

		// The serialised bytes are used both for the digest and as the transfer payload, so both
		// are the same data.
		byte[] hsaBytes = EbicsPrintStream.toByteArray(hsa);
		
		// signature
		
		ByteArrayInputStream bis = new ByteArrayInputStream(hsaBytes);
		SignatureHandler sh = SignatureHandler.getInstance(businessUser.getSignatureVersion());
		UserSignatureData usd = new UserSignatureData(session.getProtocolVersion());
		// The signature covers the digest of hsaBytes, with the labels "memory" and "HSA".
		session.addSignatureData(usd, session.businessUser, sh.getDigest(bis), "memory", new Date(), "HSA");
		
		// data transfer
		UnsignedRequestDataTransfer dataTransfer = new UnsignedRequestDataTransfer(usd, hsaBytes);

		UnsignedRequestBody body = new UnsignedRequestBody(dataTransfer);
		ProtocolVersion protocolVersion = session.getProtocolVersion();
		EbicsUnsignedRequest ebics = new EbicsUnsignedRequest(protocolVersion, header, body);

		EbicsKeyManagementResponse rebics = 
			(EbicsKeyManagementResponse)session.sendRequest(ebics, EbicsKeyManagementResponse.createParser(ebics.getVersion()));

		if (session.lastOrderID == null)
			session.lastOrderID = rebics.getHeader().getMutable().getOrderID();

		rebics.checkOK();

		return session.lastOrderID;
	}

	/**
	 * Sends the user's signature key as INI, an unsecured request with attribute DZNNN and an ID
	 * from nextOrderID. Certificates are dropped under H002, and an empty list becomes null, so
	 * later code needs only a null check.
	 */
	public OrderID sendINI(SignatureVersion version, RSAPublicKey sigKey, List<X509Certificate> sigCerts) throws IOException, EbicsException {

	    // do not send a signature certificate chain if the 
	    // protocol version is H002
	    
	    if (session.getProtocolVersion().equals(ProtocolVersion.H002) || 
	    		(sigCerts != null && sigCerts.isEmpty()))
	    	sigCerts = null;
	    
		EbicsBusinessUser businessUser = session.businessUser;
		EbicsPartner partner = session.systemUser.getPartner();
		
		UnsecuredRequestOrderDetails orderDetails = new UnsecuredRequestOrderDetails(
		  	OrderType.INI,
	        session.nextOrderID(OrderType.INI, null),
		  	OrderAttribute.DZNNN);
		
		PartnerID partnerID = new PartnerID(partner.getPartnerID());
		UserID userID = new UserID(businessUser.getUserID());

		UnsecuredRequestStaticHeader staticHeader = new UnsecuredRequestStaticHeader(
	            new HostID(partner.getBank().getHostId()),
	            partnerID,
	            userID,
	            orderDetails,
	            new SecurityMedium(businessUser.getSecurityMedium()));

		staticHeader.setProduct(session.product);

		// setup systemID if different from businessUser
		if (session.systemUser != session.businessUser)
			staticHeader.setSystemID(new UserID(session.systemUser.getUserID()));
		
		UnsecuredRequestHeader header = new UnsecuredRequestHeader(staticHeader);
		
		byte[] ini;
		
		// parseBoolean yields true only for the text "true" in any case; an unset property gives
		// false.
		boolean xmlIni = Boolean.parseBoolean(System.getProperty("ebics.xml_ini"));
		
		// The A004 key format is used only for A004 with no certificates when the property is not
		// true. For example, A004 with a certificate chain, or any other signature version, takes
		// the XML branch.
		if (version.equals(SignatureVersion.A004) && sigCerts == null && !xmlIni) {
			// The A004 key is built from the business user's ID and the signature key, and getINI
			// supplies its bytes.
			A004PublicKey newKey = new A004PublicKey(businessUser.getUserID(), sigKey);
			ini = newKey.getINI();
		} else {
			// data transfer
			PubKeyValue pkv = new PubKeyValue(new RSAKeyValue(sigKey));
			// The XML form wraps the key and signature version with the partner and user IDs in
			// SignaturePubKeyOrderData.
			SignaturePubKeyInfoType spki = new SignaturePubKeyInfoType(pkv, version);
			SignaturePubKeyOrderData spkod = new SignaturePubKeyOrderData(spki, partnerID, userID);
			if (sigCerts != null)
			    spki.setX509Data(new X509Data(sigCerts));
			ini = EbicsPrintStream.toByteArray(spkod);
		}
		
		// Both branches end in a byte array, which the unsecured data transfer carries as is.
		UnsecuredRequestDataTransfer dataTransfer = new UnsecuredRequestDataTransfer(ini);
		UnsecuredRequestBody body = new UnsecuredRequestBody(dataTransfer);
		ProtocolVersion protocolVersion = session.getProtocolVersion();
		EbicsUnsecuredRequest ebics = new EbicsUnsecuredRequest(protocolVersion, header, body);
		
		EbicsKeyManagementResponse rebics = 
			(EbicsKeyManagementResponse)session.sendRequest(ebics, 
					EbicsKeyManagementResponse.createParser(ebics.getVersion()));

		// As in the other direct sends, the response's order ID is used only when lastOrderID is
		// null, and it is recorded before checkOK runs.
		if (session.lastOrderID == null)
			session.lastOrderID = rebics.getHeader().getMutable().getOrderID();

		rebics.checkOK();

		return session.lastOrderID;
	}

	/**
	 * Convenience form without certificates, which gives the A004 format for A004 when the
	 * property is not set.
	 */
	public OrderID sendPUB(SignatureVersion version, RSAPublicKey sigKey) throws IOException, EbicsException {
		return sendPUB(version, sigKey, null);
	}
		
	/**
	 * Builds the PUB order data for the session's user and uploads it as order type PUB through
	 * FileTransfer.
	 */
	public OrderID sendPUB(SignatureVersion version, RSAPublicKey sigKey, List<X509Certificate> sigCerts) throws IOException, EbicsException {

		FileTransfer transfer = new FileTransfer(session);
		
		byte[] ini = buildPUBRequest(version, sigKey, sigCerts);
		
		return transfer.sendFile(ini, OrderType.PUB, null, false);
	}

	/**
	 * Fills partner ID and business user ID from the session; no protocol version is needed.
	 */
	public byte[] buildPUBRequest(SignatureVersion version, RSAPublicKey sigKey, List<X509Certificate> sigCerts) {
		return buildPUB(session.getPartnerID(), session.getBusinessUserID(), version, sigKey, sigCerts);
	}

	/**
	 * Applies the same A004-versus-XML choice as sendINI, but it checks for an empty list directly
	 * and has no H002 case, since no protocol version is passed in.
	 */
	public static byte[] buildPUB(PartnerID partnerId, UserID userId, SignatureVersion version, RSAPublicKey sigKey, List<X509Certificate> sigCerts) {
		
		boolean xmlIni = Boolean.parseBoolean(System.getProperty("ebics.xml_ini"));
		
		if (version.equals(SignatureVersion.A004) && (sigCerts == null || sigCerts.isEmpty()) && !xmlIni) {
			
			// The A004 key is built from the raw user ID string taken from userId.
			A004PublicKey newKey = new A004PublicKey(userId.getValue(), sigKey);
			
			return newKey.getINI();
			
		} else {
			
			// data transfer
			PubKeyValue pkv = new PubKeyValue(new RSAKeyValue(sigKey));
			SignaturePubKeyInfoType spki = new SignaturePubKeyInfoType(pkv, version);
			// Certificates are attached only when the list is non-null and non-empty, so an empty
			// list gives XML without X509Data.
			if (sigCerts != null && !sigCerts.isEmpty())
			    spki.setX509Data(new X509Data(sigCerts));
			SignaturePubKeyOrderData spkod = new SignaturePubKeyOrderData(spki, partnerId, userId);
			return EbicsPrintStream.toByteArray(spkod);
		}
	}
}
