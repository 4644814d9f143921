/*
 * Stand-in for a real EBICS bank server, for the tests and the example only (not part of the
 * library). The distributed signature (VEU): the orders that still lack signatures, shown with
 * HVU, HVZ, HVD and HVT, signed with HVE (or an UZHNN signature) and cancelled with HVS.
 */
package de.garvovio.stub;

import de.garvovio.bcs.core.YYMMDD;
import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.BooleanElement;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.IntegerElement;
import de.garvovio.ebics.schema.orders.HVDOrderParams;
import de.garvovio.ebics.schema.orders.HVDResponseOrderData;
import de.garvovio.ebics.schema.orders.HVTOrderFlags;
import de.garvovio.ebics.schema.orders.HVTOrderInfo;
import de.garvovio.ebics.schema.orders.HVTOrderParams;
import de.garvovio.ebics.schema.orders.HVTResponseOrderData;
import de.garvovio.ebics.schema.orders.HVUOrderParams;
import de.garvovio.ebics.schema.orders.HVUOriginatorInfo;
import de.garvovio.ebics.schema.orders.HVUResponseOrderData;
import de.garvovio.ebics.schema.orders.HVUSigningInfo;
import de.garvovio.ebics.schema.orders.HVZOrderDetails;
import de.garvovio.ebics.schema.orders.HVZOrderParams;
import de.garvovio.ebics.schema.orders.HVZResponseOrderData;
import de.garvovio.ebics.schema.orders.SignerInfo;
import de.garvovio.ebics.schema.orders.UserSignatureData;
import de.garvovio.ebics.schema.request.OrderDetails;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.AccountHolderRole;
import de.garvovio.ebics.schema.types.AccountNumberRole;
import de.garvovio.ebics.schema.types.AttributedAccount;
import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;
import de.garvovio.ebics.schema.types.BankCodeRole;
import de.garvovio.ebics.schema.types.DataDigest;
import de.garvovio.ebics.schema.types.OrderTListType;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.ebics.schema.types.UserID;
import de.garvovio.ebics.schema.types.XMLDate;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

final class StubDistributedSignature {
	private final StubBank bank;

	StubDistributedSignature(StubBank bank) {
		this.bank = bank;
	}

	/** HVU, HVZ, HVD and HVT: downloads answered from the pending orders */
	static boolean serves(String orderType) {
		return Arrays.asList("HVU", "HVZ", "HVD", "HVT").contains(orderType);
	}

	/** HVE and HVS, and signatures alone (UZHNN) but for SPR, which is an order of its own */
	static boolean signs(OrderDetails details) {
		String type = details.getOrderType().getValue();
		return type.equals("HVE") || type.equals("HVS")
			|| details.getOrderAttribute().getValue().equals("UZHNN") && !type.equals("SPR");
	}

	/**
	 * The pending order of the partner, kept under the key (see StubOrder.key), with the ID; a key
	 * without file format (H003, UZHNN) finds it by its plain order type
	 */
	private StubOrder find(String partnerId, String key, OrderID orderID) {
		for (StubOrder o : bank.pending)
			if (o.partnerId.equals(partnerId) && (o.key().equals(key) || o.orderType.equals(key)) && orderID != null
				&& orderID.getValue().equals(o.orderId))
				return o;
		return null;
	}

	/** The pending order the params name by partner, order type, file format and order ID */
	private StubOrder find(HVDOrderParams params) {
		return find(params.getPartnerID().getValue(),
			StubCustomerOrders.orderKey(params.getOrderType().getValue(), params.getFileFormat()), params.getOrderID());
	}

	/** The order data of HVU, HVZ, HVD or HVT; null when there is none */
	byte[] download(ProtocolVersion pv, StubUser user, OrderDetails details) throws GeneralSecurityException {
		String type = details.getOrderType().getValue();
		if (type.equals("HVU") || type.equals("HVZ")) {
			boolean hvu = type.equals("HVU");
			OrderTListType types = hvu ? ((HVUOrderParams) details.getOrderParams()).getOrderTypes()
				: ((HVZOrderParams) details.getOrderParams()).getOrderTypes();
			HVUResponseOrderData overview = new HVUResponseOrderData(pv);
			HVZResponseOrderData detailed = new HVZResponseOrderData(pv);
			for (StubOrder o : bank.pending) {
				if (!o.partnerId.equals(user.partnerId) || types != null && !types.getList().contains(new OrderType(o.orderType)))
					continue;
				OrderType ot = new OrderType(o.orderType);
				IntegerElement size = new IntegerElement(o.content.length);
				de.garvovio.ebics.schema.orders.OrderDetails d = hvu
					? new de.garvovio.ebics.schema.orders.OrderDetails(ot, new OrderID(o.orderId), size, signingInfo(o), originator(o))
					: new HVZOrderDetails(ot, new OrderID(o.orderId), dataDigest(user, o), new BooleanElement(true), size,
						new BooleanElement(!orderInfos(o.content).isEmpty()), signingInfo(o), originator(o));
				d.getSigners().addAll(signers(o));
				if (pv.getVersion() >= 4)
					d.setFileFormat(o.fileFormat);
				if (hvu)
					overview.getOrders().add(d);
				else
					detailed.getOrders().add((HVZOrderDetails) d);
			}
			if (overview.getOrders().isEmpty() && detailed.getOrders().isEmpty())
				return null;
			return EbicsPrintStream.toByteArray(hvu ? overview : detailed);
		}
		HVDOrderParams params = (HVDOrderParams) details.getOrderParams();
		StubOrder order = find(params);
		if (order == null)
			return null;
		List<HVTOrderInfo> infos = orderInfos(order.content);
		if (type.equals("HVD")) {
			String display = "Order " + order.orderType + " " + order.orderId + " of " + order.partnerId + "/"
				+ order.userId + ", " + order.content.length + " bytes";
			// The display file here is a single fixed summary line built from the stored fields,
			// whereas in EBICS the bank writes the accompanying note for the order itself.
			HVDResponseOrderData hvd = new HVDResponseOrderData(pv, dataDigest(user, order),
				new Base64Element(display.getBytes(StandardCharsets.UTF_8)), new BooleanElement(true),
				new IntegerElement(order.content.length), new BooleanElement(!infos.isEmpty()));
			hvd.getSignerInfos().addAll(signers(order));
			return EbicsPrintStream.toByteArray(hvd);
		}
		HVTOrderFlags flags = ((HVTOrderParams) params).getOrderFlags();
		if (flags.isCompleteOrderData())
			return order.content;
		int from = Math.min(flags.getFetchOffset(), infos.size());
		int to = Math.min(infos.size(), from + flags.getFetchLimit());
		if (from == to)
			return null;
		return EbicsPrintStream.toByteArray(new HVTResponseOrderData(pv, new IntegerElement(infos.size()),
			Collections.enumeration(infos.subList(from, to))));
	}

	private HVUSigningInfo signingInfo(StubOrder o) {
		return new HVUSigningInfo(true, bank.getRequiredSignatures(o.orderType), o.signers.size());
	}

	private static HVUOriginatorInfo originator(StubOrder o) {
		return new HVUOriginatorInfo(new PartnerID(o.partnerId), new UserID(o.userId), null, new TimeStamp(o.received));
	}

	private static List<SignerInfo> signers(StubOrder o) {
		List<SignerInfo> list = new ArrayList<SignerInfo>();
		for (String s : o.signers) {
			int i = s.indexOf('/');
			// Every signer here gets the order's arrival time and the fixed permission class E,
			// whereas EBICS reports each signer's own signing time and authorisation class.
			list.add(new SignerInfo(new PartnerID(s.substring(0, i)), new UserID(s.substring(i + 1)), null,
				new TimeStamp(o.received), "E"));
		}
		return list;
	}

	/** The digest the user signs the order with: RIPEMD-160 for A004, else SHA-256 (without CR, LF, Ctrl-Z) */
	private static DataDigest dataDigest(StubUser user, StubOrder o) throws GeneralSecurityException {
		byte[] content = StubCrypto.signedContent(o.content);
		if (user.signatureVersion != 4)
			return new DataDigest(StubCrypto.hash(false, content), SignatureVersion.getInstance(user.signatureVersion));
		RIPEMD160Digest md = new RIPEMD160Digest();
		md.update(content, 0, content.length);
		byte[] h = new byte[20];
		md.doFinal(h, 0);
		return new DataDigest(h, SignatureVersion.A004);
	}

	/** The transfers of a SEPA credit transfer order (pain.001); none for other content */
	private static List<HVTOrderInfo> orderInfos(byte[] content) {
		List<HVTOrderInfo> infos = new ArrayList<HVTOrderInfo>();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			DocumentBuilder db = f.newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());
			// Only pain.001 payment and credit transfer elements are read here. Any other content,
			// or any parse failure (caught below), leaves the list empty, so HVZ and HVD report no
			// order details and HVT returns null.
			NodeList payments = db.parse(new ByteArrayInputStream(content)).getElementsByTagNameNS("*", "PmtInf");
			for (int i = 0; i < payments.getLength(); i++) {
				Element pmt = (Element) payments.item(i);
				LocalDate date = LocalDate.parse(text(pmt, "ReqdExctnDt"));
				NodeList txs = pmt.getElementsByTagNameNS("*", "CdtTrfTxInf");
				for (int j = 0; j < txs.getLength(); j++) {
					Element tx = (Element) txs.item(j);
					Element amt = first(tx, "InstdAmt");
					HVTOrderInfo.MyAmount amount = new HVTOrderInfo.MyAmount(new BigDecimal(amt.getTextContent().trim()));
					amount.setCurrency(Currency.getInstance(amt.getAttribute("Ccy")));
					HVTOrderInfo info = new HVTOrderInfo(amount);
					info.getAccountInfos().add(account(pmt, "Dbtr", true));
					info.getAccountInfos().add(account(tx, "Cdtr", false));
					info.setExecutionDate(new XMLDate(new YYMMDD(date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
						TimeZone.getTimeZone("UTC"))));
					if (first(tx, "Ustrd") != null)
						info.getDescriptions().add(new HVTOrderInfo.MyDescription(text(tx, "Ustrd"),
							HVTOrderInfo.DescriptionType.Purpose));
					infos.add(info);
				}
			}
		} catch (Exception e) {
			infos.clear();
		}
		return infos;
	}

	private static Element first(Element e, String name) {
		return (Element) e.getElementsByTagNameNS("*", name).item(0);
	}

	private static String text(Element e, String name) {
		return first(e, name).getTextContent().trim();
	}

	/** IBAN, BIC and name of the debtor (originator) or creditor (recipient) */
	private static AttributedAccount account(Element e, String party, boolean originator) {
		AttributedAccount.MyBankCode bic = new AttributedAccount.MyBankCode(text(first(e, party + "Agt"), "BIC"),
			originator ? BankCodeRole.Originator : BankCodeRole.Recipient);
		bic.setInternational(true);
		AttributedAccount a = new AttributedAccount(new AttributedAccount.MyAccountNumber(text(first(e, party + "Acct"), "IBAN"),
			originator ? AccountNumberRole.Originator : AccountNumberRole.Recipient, true), bic);
		a.setAccountHolder(new AttributedAccount.MyAccountHolder(text(first(e, party), "Nm"),
			originator ? AccountHolderRole.Originator : AccountHolderRole.Recipient));
		return a;
	}

	/**
	 * HVE and UZHNN add the verified signatures to the order, which is executed once it has as many
	 * as the bank requires; HVS cancels it after verifying the signature. Each signature must cover
	 * the order's data; an order that is not pending is unknown.
	 */
	AuthenticatedReturnCode sign(StubUser user, OrderDetails details, UserSignatureData signatures) {
		String type = details.getOrderType().getValue();
		boolean cancel = type.equals("HVS");
		StubOrder order;
		if (cancel || type.equals("HVE")) {
			order = find((HVDOrderParams) details.getOrderParams());
		} else {
			order = find(user.partnerId, type, details.getOrderID());
		}
		if (order == null)
			return AuthenticatedReturnCode.EBICS_ORDERID_UNKNOWN;
		List<String> added = new ArrayList<String>();
		for (EbicsElement e : signatures.getSignatures()) {
			int before = added.size();
			AuthenticatedReturnCode src = StubTransactions.verifySignature(bank, e, order.content, added);
			if (src != null)
				return src;
			String id = added.get(before);
			if (!cancel && (order.signers.contains(id) || added.indexOf(id) < before))
				return AuthenticatedReturnCode.EBICS_DUPLICATE_SIGNATURE;
		}
		if (cancel) {
			bank.pending.remove(order);
		} else {
			order.signers.addAll(added);
			if (order.signers.size() >= bank.getRequiredSignatures(order.orderType)) {
				bank.pending.remove(order);
				bank.orders.add(order);
			}
		}
		return AuthenticatedReturnCode.EBICS_OK;
	}
}
