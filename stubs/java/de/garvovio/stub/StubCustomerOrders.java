/*
 * Stand-in for a real EBICS bank server, for the tests and the example only (not part of the
 * library). The bank's side of the customer orders: French FUL uploads and FDL downloads (kept and
 * served by their file format), the prevalidation of uploads, HEV, and the customer and user data
 * HKD, HTD and HAA, built from the bank's own settings.
 */
package de.garvovio.stub;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.IntegerElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.h000.EbicsHEVRequest;
import de.garvovio.ebics.schema.h000.EbicsHEVResponse;
import de.garvovio.ebics.schema.h000.SystemReturnCode;
import de.garvovio.ebics.schema.h003.FDLOrderParams;
import de.garvovio.ebics.schema.h003.FULOrderParams;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.orders.AccountInfo;
import de.garvovio.ebics.schema.orders.AddressInfo;
import de.garvovio.ebics.schema.orders.BankInfo;
import de.garvovio.ebics.schema.orders.DateRange;
import de.garvovio.ebics.schema.orders.HAAResponseOrderData;
import de.garvovio.ebics.schema.orders.HKDResponseOrderData;
import de.garvovio.ebics.schema.orders.HTDResponseOrderData;
import de.garvovio.ebics.schema.orders.OrderInfo;
import de.garvovio.ebics.schema.orders.PartnerInfo;
import de.garvovio.ebics.schema.orders.PreValidationAccountAuth;
import de.garvovio.ebics.schema.orders.PreValidationRequest;
import de.garvovio.ebics.schema.orders.StandardOrderParams;
import de.garvovio.ebics.schema.orders.UserInfo;
import de.garvovio.ebics.schema.orders.UserPermission;
import de.garvovio.ebics.schema.request.OrderDetails;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.AccountNumber;
import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;
import de.garvovio.ebics.schema.types.BankCode;
import de.garvovio.ebics.schema.types.DataDigest;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.OrderDescription;
import de.garvovio.ebics.schema.types.OrderTListType;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.ReportText;
import de.garvovio.ebics.schema.types.ReturnCode;
import de.garvovio.ebics.schema.types.TransferType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * The bank's customer settings (addresses, accounts, user names, the order types it offers) and its
 * handling of the orders above. Get it with {@link StubBank#getCustomerOrders()}. FUL uploads are
 * kept, and FDL downloads put, under their full order type (FileFormat.getFullOrderType, e.g.
 * "FUL.pain.001.001.03"); the signatures an FUL needs are those set for "FUL".
 */
public class StubCustomerOrders {
	/** The EBICS versions of the protocol versions the bank speaks (HEV) */
	private static final String[][] VERSIONS = { { "H002", "02.30" }, { "H003", "02.40" }, { "H004", "02.50" } };

	private final StubBank bank;
	private final Map<String, AddressInfo> addresses = new HashMap<String, AddressInfo>();
	private final Map<String, List<AccountInfo>> accounts = new HashMap<String, List<AccountInfo>>();
	private final Map<String, String> userNames = new HashMap<String, String>();
	/** Order type: upload (true) or download, and its description, in the order added */
	private final Map<String, Boolean> orderTypes = new LinkedHashMap<String, Boolean>();
	private final Map<String, String> descriptions = new HashMap<String, String>();
	private final Map<StubOrder, PreValidationRequest> preValidations = new HashMap<StubOrder, PreValidationRequest>();

	/** Offers the order types this file and the transactions serve */
	StubCustomerOrders(StubBank bank) {
		this.bank = bank;
		addOrderType("FUL", true, "File upload");
		addOrderType("FDL", false, "File download");
		for (String type : new String[] { "HPD", "HKD", "HTD", "HAA" })
			addOrderType(type, false, "Customer and bank data " + type);
	}

	/** The partner's address in HKD and HTD */
	public void setAddress(String partnerId, String name, String street, String postCode, String city, String country) {
		synchronized (bank) {
			addresses.put(partnerId, new AddressInfo(name, street, postCode, city, null, country));
		}
	}

	/** An account of the partner: listed in HKD and HTD, the only ones a prevalidation may name */
	public void addAccount(String partnerId, String id, String iban, String bic, String holder) {
		BankCode bankCode = new BankCode(bic);
		bankCode.setInternational(true);
		AccountInfo account = new AccountInfo(new AccountNumber(iban, true), bankCode, id);
		account.setAccountHolder(new SimpleStringElement(holder));
		synchronized (bank) {
			accounts.computeIfAbsent(partnerId, k -> new ArrayList<AccountInfo>()).add(account);
		}
	}

	public void setUserName(String partnerId, String userId, String name) {
		synchronized (bank) {
			userNames.put(partnerId + '/' + userId, name);
		}
	}

	/** An order type the bank offers every user, listed in HKD and HTD */
	public void addOrderType(String orderType, boolean upload, String description) {
		synchronized (bank) {
			orderTypes.put(orderType, upload);
			descriptions.put(orderType, description);
		}
	}

	/** The prevalidation the order came with, null when none */
	public PreValidationRequest getPreValidation(StubOrder order) {
		synchronized (bank) {
			return preValidations.get(order);
		}
	}

	/** Where the bank keeps an order: FUL and FDL under their full order type, the rest under their type */
	static String orderKey(OrderDetails details) {
		return orderKey(details.getOrderType().getValue(), fileFormat(details));
	}

	static String orderKey(String orderType, FileFormat fileFormat) {
		return fileFormat == null ? orderType : fileFormat.getFullOrderType(orderType);
	}

	/** The file format of FUL and FDL, null for other orders */
	static FileFormat fileFormat(OrderDetails details) {
		EbicsElement params = details.getOrderParams();
		if (params instanceof FULOrderParams)
			return ((FULOrderParams) params).getFileFormat();
		if (params instanceof FDLOrderParams)
			return ((FDLOrderParams) params).getFileFormat();
		return null;
	}

	/** The date range of a download, from StandardOrderParams or FDLOrderParams */
	static DateRange dateRange(OrderDetails details) {
		EbicsElement params = details.getOrderParams();
		if (params instanceof StandardOrderParams)
			return ((StandardOrderParams) params).getDateRange();
		if (params instanceof FDLOrderParams)
			return ((FDLOrderParams) params).getDateRange();
		return null;
	}

	/** The downloads built here */
	static boolean serves(String orderType) {
		return orderType.equals("HKD") || orderType.equals("HTD") || orderType.equals("HAA");
	}

	/** HKD, HTD and HAA for the user, from the bank's settings */
	byte[] download(ProtocolVersion pv, StubUser user, OrderDetails details) {
		String type = details.getOrderType().getValue();
		if (type.equals("HKD")) {
			List<UserInfo> users = new ArrayList<UserInfo>();
			for (StubUser u : new TreeMap<String, StubUser>(bank.users).values())
				if (u.partnerId.equals(user.partnerId))
					users.add(userInfo(u));
			return EbicsPrintStream.toByteArray(new HKDResponseOrderData(pv, partnerInfo(user.partnerId), users));
		}
		if (type.equals("HTD"))
			return EbicsPrintStream.toByteArray(new HTDResponseOrderData(pv, partnerInfo(user.partnerId), userInfo(user)));
		// the order types with content not yet fetched; FDL files under their file formats
		TreeSet<String> available = new TreeSet<String>();
		for (Map.Entry<String, List<StubBank.Download>> e : bank.downloads.entrySet())
			for (StubBank.Download d : e.getValue())
				if (!d.delivered)
					available.add(e.getKey().substring(0, 3));
		List<OrderType> list = new ArrayList<OrderType>();
		for (String s : available)
			list.add(new OrderType(s));
		return EbicsPrintStream.toByteArray(new HAAResponseOrderData(pv, new OrderTListType(list)));
	}

	private PartnerInfo partnerInfo(String partnerId) {
		AddressInfo address = addresses.get(partnerId);
		PartnerInfo info = new PartnerInfo(address != null ? address : new AddressInfo(), new BankInfo(new HostID(bank.hostId)));
		if (accounts.containsKey(partnerId))
			info.getAccounts().addAll(accounts.get(partnerId));
		for (Map.Entry<String, Boolean> e : orderTypes.entrySet()) {
			int signatures = e.getValue() ? bank.getRequiredSignatures(e.getKey()) : 0;
			info.getOrders().add(new OrderInfo(new OrderType(e.getKey()), e.getValue() ? TransferType.UPLOAD : TransferType.DOWNLOAD,
				null, new OrderDescription(descriptions.get(e.getKey())), new IntegerElement(signatures)));
		}
		return info;
	}

	/** Status 1 ready, 2 new, 3 after INI, 4 after HIA, 8 locked; permitted all order types the bank offers */
	private UserInfo userInfo(StubUser u) {
		int status = u.locked ? 8 : u.isReady() ? 1 : u.signatureKey != null ? 3 : u.authenticationKey != null ? 4 : 2;
		String name = userNames.get(u.partnerId + '/' + u.userId);
		UserInfo info = new UserInfo(new UserInfo.StatusUserID(u.userId, status), name == null ? null : new SimpleStringElement(name));
		List<OrderType> types = new ArrayList<OrderType>();
		for (String type : orderTypes.keySet())
			types.add(new OrderType(type));
		info.getPermissions().add(new UserPermission(new OrderTListType(types), null, null, null));
		return info;
	}

	/** At an upload's initialisation: the accounts a prevalidation names must be the partner's; null when so */
	AuthenticatedReturnCode preValidate(StubUser user, PreValidationRequest request) {
		if (request == null)
			return null;
		List<AccountInfo> own = accounts.containsKey(user.partnerId) ? accounts.get(user.partnerId) : new ArrayList<AccountInfo>();
		for (PreValidationAccountAuth auth : request.getAccountAuthorisation()) {
			boolean known = false;
			for (AccountInfo a : own)
				known |= a.getAccountNumber().getValue().equals(auth.getAccountNumber().getValue())
					&& a.getBankCode().getValue().equals(auth.getBankCode().getValue());
			if (!known)
				return AuthenticatedReturnCode.EBICS_ACCOUNT_AUTHORISATION_FAILED;
		}
		return null;
	}

	/**
	 * When the order data is complete: every data digest of the prevalidation must be the digest of
	 * that data for its signature version (as the order signatures cover it); null when so.
	 */
	AuthenticatedReturnCode checkDigests(StubOrder order, PreValidationRequest request) {
		if (request == null)
			return null;
		byte[] content = StubCrypto.signedContent(order.content);
		for (DataDigest digest : request.getDataDigests()) {
			Digest md = digest.getSignatureVersion().getVersion() == 4 ? new RIPEMD160Digest() : new SHA256Digest();
			md.update(content, 0, content.length);
			byte[] expected = new byte[md.getDigestSize()];
			md.doFinal(expected, 0);
			if (!Arrays.equals(expected, digest.getValue()))
				return AuthenticatedReturnCode.EBICS_SIGNATURE_VERIFICATION_FAILED;
		}
		preValidations.put(order, request);
		return null;
	}

	/** HEV: the versions the bank speaks, for its own host ID */
	EbicsHEVResponse hev(EbicsHEVRequest request) {
		ReturnCode code = bank.hostId.equals(request.getHostID().getValue()) ? ReturnCode.EBICS_OK : ReturnCode.EBICS_UNKNOWN_HOSTID;
		List<EbicsHEVResponse.VersionNumber> versions = new ArrayList<EbicsHEVResponse.VersionNumber>();
		if (code.equals(ReturnCode.EBICS_OK))
			for (String[] v : VERSIONS)
				versions.add(new EbicsHEVResponse.VersionNumber(v[1], v[0]));
		return new EbicsHEVResponse(new SystemReturnCode(code, ReportText.getReportFor(Locale.getDefault(), code)), versions);
	}
}
