/*
 * Stand-in for a real EBICS bank server, for the tests and the example only (not part of the
 * library). The key-management orders after INI and HIA: HSA and H3K (unsigned requests that only
 * their order signature vouches for), PUB, HCA and HCS (uploads whose keys replace the signer's
 * keys) and SPR (locks the signer).
 */
package de.garvovio.stub;

import de.garvovio.ebics.schema.h003.HCSRequestOrderData;
import de.garvovio.ebics.schema.h004.H3KRequestOrderData;
import de.garvovio.ebics.schema.keymgmtrequest.EbicsUnsignedRequest;
import de.garvovio.ebics.schema.keymgmtrequest.UnsignedRequestDataTransfer;
import de.garvovio.ebics.schema.keymgmtrequest.UnsignedRequestStaticHeader;
import de.garvovio.ebics.schema.keymgmtresponse.EbicsKeyManagementResponse;
import de.garvovio.ebics.schema.orders.HCARequestOrderData;
import de.garvovio.ebics.schema.orders.HSARequestOrderData;
import de.garvovio.ebics.schema.orders.UserSignatureData;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.signature.X509Data;
import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;
import de.garvovio.ebics.schema.types.AuthenticationPubKeyInfo;
import de.garvovio.ebics.schema.types.EncryptionPubKeyInfo;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.ReturnCode;
import de.garvovio.ebics.schema.types.UserID;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

final class StubKeyOrders {
	private final StubBank bank;

	StubKeyOrders(StubBank bank) {
		this.bank = bank;
	}

	/** An upload without order data: SPR's order data is one blank, which the client signs but does not send */
	static byte[] noOrderData(String orderType) {
		return orderType.equals("SPR") ? new byte[] { ' ' } : new byte[0];
	}

	/**
	 * HSA (authentication and encryption keys, signed with the signature key the bank holds) and
	 * H3K (all three keys in certificates, signed with the key of the signature certificate) for a
	 * user without authentication and encryption keys; kept among the orders when carried out.
	 */
	EbicsKeyManagementResponse unsigned(EbicsUnsignedRequest request) throws Exception {
		ProtocolVersion pv = request.getVersion();
		UnsignedRequestStaticHeader sh = request.getHeader().getStatic();
		String orderType = sh.getOrderDetails().getOrderType().getValue();
		if (!bank.hostId.equals(sh.getHostID().getValue()))
			return StubBank.keyResponse(pv, ReturnCode.EBICS_UNKNOWN_HOSTID);
		StubUser user = bank.user(sh.getPartnerID().getValue(), sh.getUserID().getValue());
		if (user == null)
			return StubBank.keyResponse(pv, ReturnCode.EBICS_USER_UNKNOWN);
		if (user.locked || user.authenticationKey != null || (user.signatureKey == null) == orderType.equals("HSA"))
			return StubBank.keyResponse(pv, ReturnCode.EBICS_INVALID_USER_OR_USER_STATE);
		UnsignedRequestDataTransfer dt = request.getBody().getDataTransfer();
		byte[] data = dt.getOrderData().readAllBytes();
		AuthenticatedReturnCode rc;
		try {
			if (orderType.equals("HSA"))
				rc = hsa(pv, user, data, dt.getSignatureData(pv));
			else if (orderType.equals("H3K"))
				rc = h3k(user, data, dt.getSignatureData(pv));
			else
				return StubBank.keyResponse(pv, ReturnCode.EBICS_INVALID_ORDER_TYPE);
		} catch (Exception e) {
			rc = AuthenticatedReturnCode.EBICS_INVALID_ORDER_DATA_FORMAT;
		}
		OrderID orderID = null;
		if (rc.equals(AuthenticatedReturnCode.EBICS_OK)) {
			orderID = bank.orderID(pv, sh.getOrderDetails().getOrderID());
			StubOrder order = new StubOrder(orderType, null, orderID == null ? null : orderID.getValue(), user.partnerId,
				user.userId, sh.getOrderDetails().getOrderAttribute().getValue(), data);
			order.signers.add(user.partnerId + '/' + user.userId);
			bank.orders.add(order);
		}
		return StubBank.keyResponse(pv, ReturnCode.EBICS_OK, orderID, null, rc);
	}

	private AuthenticatedReturnCode hsa(ProtocolVersion pv, StubUser user, byte[] data, UserSignatureData signatures)
		throws Exception {
		HSARequestOrderData hsa = new HSARequestOrderData(pv);
		StubBank.parse(data, pv.getNamespace(), hsa);
		if (!names(user, hsa.getPartnerID(), hsa.getUserID()))
			return AuthenticatedReturnCode.EBICS_INVALID_ORDER_DATA_FORMAT;
		if (!signedBy(user, user.signatureVersion, user.signatureKey, signatures, data))
			return AuthenticatedReturnCode.EBICS_SIGNATURE_VERIFICATION_FAILED;
		setKeys(user, hsa.getAuthenticationPubKeyInfo(), hsa.getEncryptionPubKeyInfo());
		return AuthenticatedReturnCode.EBICS_OK;
	}

	private AuthenticatedReturnCode h3k(StubUser user, byte[] data, UserSignatureData signatures) throws Exception {
		H3KRequestOrderData h3k = new H3KRequestOrderData();
		StubBank.parse(data, ProtocolVersion.H004.getNamespace(), h3k);
		if (!names(user, h3k.getPartnerID(), h3k.getUserID()))
			return AuthenticatedReturnCode.EBICS_INVALID_ORDER_DATA_FORMAT;
		int sigVersion = h3k.getSignatureCertificateInfo().getSignatureVersion().getVersion();
		RSAPublicKey sigKey = certificateKey(h3k.getSignatureCertificateInfo().getX509Data());
		if (!signedBy(user, sigVersion, sigKey, signatures, data))
			return AuthenticatedReturnCode.EBICS_SIGNATURE_VERIFICATION_FAILED;
		user.signatureVersion = sigVersion;
		user.signatureKey = sigKey;
		user.authenticationVersion = h3k.getAuthenticationCertificateInfo().getAuthenticationVersion().getVersion();
		user.authenticationKey = certificateKey(h3k.getAuthenticationCertificateInfo().getX509Data());
		user.encryptionVersion = h3k.getEncryptionCertificateInfo().getEncryptionVersion().getVersion();
		user.encryptionKey = certificateKey(h3k.getEncryptionCertificateInfo().getX509Data());
		return AuthenticatedReturnCode.EBICS_OK;
	}

	/**
	 * Carries out an upload of PUB, HCA or HCS (the keys of the order data become its signer's) or
	 * SPR (locks its signer) once its signatures are verified. Null when done or no key order, else
	 * the code to answer with.
	 */
	AuthenticatedReturnCode execute(ProtocolVersion pv, StubOrder order) {
		String type = order.orderType;
		if (!Arrays.asList("PUB", "HCA", "HCS", "SPR").contains(type))
			return null;
		if (order.signers.isEmpty())
			return AuthenticatedReturnCode.EBICS_SIGNER_UNKNOWN;
		String[] signer = order.signers.get(0).split("/");
		StubUser user = bank.user(signer[0], signer[1]);
		if (type.equals("SPR")) {
			user.locked = true;
			return null;
		}
		boolean done;
		try {
			done = type.equals("PUB") ? bank.setSignatureKey(user, order.content) : changeKeys(pv, user, type, order.content);
		} catch (Exception e) {
			done = false;
		}
		return done ? null : AuthenticatedReturnCode.EBICS_INVALID_ORDER_DATA_FORMAT;
	}

	/** HCA: authentication and encryption keys; HCS (H003 namespace at least): the signature key too */
	private boolean changeKeys(ProtocolVersion pv, StubUser user, String type, byte[] data) throws Exception {
		if (type.equals("HCA")) {
			HCARequestOrderData hca = new HCARequestOrderData(pv);
			StubBank.parse(data, pv.getNamespace(), hca);
			if (!names(user, hca.getPartnerID(), hca.getUserID()))
				return false;
			setKeys(user, hca.getAuthenticationPubKeyInfo(), hca.getEncryptionPubKeyInfo());
			return true;
		}
		ProtocolVersion hv = pv.getVersion() < 3 ? ProtocolVersion.H003 : pv;
		HCSRequestOrderData hcs = new HCSRequestOrderData(hv);
		StubBank.parse(data, hv.getNamespace(), hcs);
		if (!names(user, hcs.getPartnerID(), hcs.getUserID()))
			return false;
		user.signatureVersion = hcs.getSignaturePubKeyInfo().getSignatureVersion().getVersion();
		user.signatureKey = hcs.getSignaturePubKeyInfo().getPubKeyValue().getRSAKeyValue().getPublicKey();
		setKeys(user, hcs.getAuthenticationPubKeyInfo(), hcs.getEncryptionPubKeyInfo());
		return true;
	}

	private static boolean names(StubUser user, PartnerID partnerID, UserID userID) {
		return partnerID.getValue().equals(user.partnerId) && userID.getValue().equals(user.userId);
	}

	private static void setKeys(StubUser user, AuthenticationPubKeyInfo auth, EncryptionPubKeyInfo encr) {
		user.authenticationVersion = auth.getAuthenticationVersion().getVersion();
		user.authenticationKey = auth.getPubKeyValue().getRSAKeyValue().getPublicKey();
		user.encryptionVersion = encr.getEncryptionVersion().getVersion();
		user.encryptionKey = encr.getPubKeyValue().getRSAKeyValue().getPublicKey();
	}

	/** The key of the first certificate, the user's own */
	private static RSAPublicKey certificateKey(X509Data data) throws GeneralSecurityException {
		byte[] der = data.getChoices().get(0).getX509Certificate().getValue();
		return (RSAPublicKey) CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
	}

	/**
	 * Whether the request carries exactly one order signature, the user's own, of the version and
	 * valid for the key over the order data.
	 */
	private static boolean signedBy(StubUser user, int version, RSAPublicKey key, UserSignatureData signatures,
		byte[] data) {
		if (signatures.getSignatures().size() != 1)
			return false;
		StubTransactions.SignedBy s = new StubTransactions.SignedBy(signatures.getSignatures().get(0));
		return s.partnerId.equals(user.partnerId) && s.userId.equals(user.userId) && s.verifies(version, key, data);
	}
}
