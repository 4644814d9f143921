/*
 * Checks what the bank reports about the customer. HKD, HTD and HAA are fetched as downloads
 * through FileTransfer, and fetch parses each into a response object whose partner, account, user
 * and order-type data must match what startBank gave the StubBank. HEV takes another path: hev
 * posts it without a session, and the reply must name the protocol versions the bank speaks. All
 * tests share the static bank and the ready CUSER1 session, which are created once and stopped
 * after the last test.
 */
package de.garvovio.ebics.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.h000.EbicsHEVRequest;
import de.garvovio.ebics.schema.h000.EbicsHEVResponse;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.orders.HAAResponseOrderData;
import de.garvovio.ebics.schema.orders.HKDResponseOrderData;
import de.garvovio.ebics.schema.orders.HTDResponseOrderData;
import de.garvovio.ebics.schema.orders.PartnerInfo;
import de.garvovio.ebics.schema.orders.UserInfo;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.ReturnCode;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.schema.types.TransferType;
import de.garvovio.stub.StubBank;
import de.garvovio.stub.StubCustomerOrders;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** HEV, and the customer and user data HKD, HTD and HAA from the stand-in bank's settings */
public class CustomerDataTest {

	private static final String IBAN = "DE02120300000000202051";
	private static final String BIC = "BYLADEM1001";

	private static StubBank bank;
	private static EbicsSession session;

	/**
	 * Everything checkPartner and the HKD and HTD tests assert comes from these settings: one
	 * address and account for CPARTNER, a name for CUSER1, and CCT with two required signatures.
	 * CUSER1 gets a ready A005 session under H004.
	 */
	@BeforeClass
	public static void startBank() throws Exception {
		bank = StubBankFixture.startBank();
		StubCustomerOrders customer = bank.getCustomerOrders();
		customer.setAddress("CPARTNER", "Muster GmbH", "Hauptstr. 1", "10115", "Berlin", "DE");
		customer.addAccount("CPARTNER", "ACC1", IBAN, BIC, "Muster GmbH");
		customer.setUserName("CPARTNER", "CUSER1", "Erika Muster");
		customer.addOrderType("CCT", true, "SEPA credit transfer");
		bank.setRequiredSignatures("CCT", 2);
		session = StubBankFixture.readySession(bank, "CPARTNER", "CUSER1", SignatureVersion.A005, ProtocolVersion.H004);
		// known to the bank, but no INI and HIA yet
		bank.addUser("CPARTNER", "CUSER2");
	}

	@AfterClass
	public static void stopBank() {
		bank.stop();
	}

	/**
	 * Fetches the order type with no date range into memory. It then parses the bytes, with the
	 * namespace of the session's protocol version, into the object passed in, which is filled in
	 * place and returned with its own type. Callers build that object for the same protocol
	 * version.
	 */
	private static <T extends EbicsRootElement> T fetch(String orderType, T orderData) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new FileTransfer(session).fetchFile(new OrderType(orderType), null, null, bos);
		EbicsHandler.parse(new ByteArrayInputStream(bos.toByteArray()),
			new EbicsRootParser(session.getProtocolVersion().getNamespace(), orderData));
		return orderData;
	}

	/**
	 * Every element must be a SimpleStringElement, or the cast throws ClassCastException; the
	 * result keeps the list's order.
	 */
	private static List<String> values(List<? extends EbicsElement> list) {
		List<String> values = new ArrayList<String>();
		for (EbicsElement e : list)
			values.add(((SimpleStringElement) e).getValue());
		return values;
	}

	/**
	 * HKD and HTD both carry the partner data, so one check serves both. The first account must be
	 * the one added, CCT must be an upload needing 2 signatures, and HKD must be a download.
	 */
	private static void checkPartner(PartnerInfo partner) {
		assertEquals("Muster GmbH", partner.getAddressInfo().getName());
		assertEquals("Berlin", partner.getAddressInfo().getCity());
		assertEquals(StubBankFixture.HOST, partner.getBankInfo().getHostID().getValue());
		assertEquals(IBAN, partner.getAccounts().get(0).getAccountNumber().getValue());
		assertEquals(2, partner.findOrderInfo("CCT", TransferType.UPLOAD).getNumSigRequired().intValue());
		assertNotNull(partner.findOrderInfo("HKD", TransferType.DOWNLOAD));
	}

	/**
	 * CUSER1, initialised by readySession, is listed first with status 1 and has CCT among its
	 * first permission's order types. CUSER2, only added to the bank, follows with status 2.
	 */
	@Test
	public void hkdDescribesThePartnerAndAllItsUsers() throws Exception {
		HKDResponseOrderData hkd = fetch("HKD", new HKDResponseOrderData(session.getProtocolVersion()));
		checkPartner(hkd.getPartnerInfo());
		List<UserInfo> users = hkd.getUserInfos();
		assertEquals(2, users.size());
		assertEquals("CUSER1", users.get(0).getUserID().getValue());
		assertEquals(1, users.get(0).getUserID().getStatus());
		assertEquals("Erika Muster", users.get(0).getName().getValue());
		assertTrue(values(users.get(0).getPermissions().get(0).getOrderTypes().getList()).contains("CCT"));
		assertEquals("CUSER2", users.get(1).getUserID().getValue());
		assertEquals(2, users.get(1).getUserID().getStatus());
	}

	@Test
	public void htdDescribesTheUser() throws Exception {
		// HTD describes only the session's user, and its account must be found by the BIC and IBAN
		// pair added in startBank.
		HTDResponseOrderData htd = fetch("HTD", new HTDResponseOrderData(session.getProtocolVersion()));
		checkPartner(htd.getPartnerInfo());
		assertNotNull(htd.findAccountInfo(BIC, IBAN));
		assertEquals("CUSER1", htd.getUserInfo().getUserID().getValue());
	}

	@Test
	public void haaListsWhatCanBeFetched() throws Exception {
		// FDL is stored under the full order type built from the file format, yet HAA must list
		// only the plain types, FDL before STA.
		bank.putDownload("STA", "statement".getBytes(StandardCharsets.US_ASCII));
		bank.putDownload(new FileFormat("camt.053.001.02").getFullOrderType("FDL"), "releve".getBytes(StandardCharsets.US_ASCII));
		HAAResponseOrderData haa = fetch("HAA", new HAAResponseOrderData(session.getProtocolVersion()));
		assertEquals(Arrays.asList("FDL", "STA"), values(haa.getOrderTypes().getList()));
	}

	/** HEV is posted as it is, without authentication, to the bank's URL */
	private static EbicsHEVResponse hev(String hostId) throws Exception {
		// The request is printed to the engine's output stream, which is closed before the
		// response stream is read and parsed with the HEV namespace.
		EbicsHttpEngine engine = new EbicsHttpEngineImpl();
		OutputStream os = engine.getOutputStream(bank.getURL());
		new EbicsPrintStream(os).printOut(new EbicsHEVRequest(new HostID(hostId)));
		os.close();
		EbicsHEVResponse response = new EbicsHEVResponse();
		EbicsHandler.parse(engine.getInputStream(), new EbicsRootParser(EbicsHEVRequest.NS, response));
		return response;
	}

	@Test
	public void hevNamesTheVersionsTheBankSpeaks() throws Exception {
		// The bank's own host must answer EBICS_OK with H003 and H004, H004 being the highest; an
		// unknown host gets EBICS_UNKNOWN_HOSTID and an empty version list.
		EbicsHEVResponse response = hev(StubBankFixture.HOST);
		assertEquals(ReturnCode.EBICS_OK.getValue(), response.getSystemReturnCode().getReturnCode().getValue());
		assertTrue(response.canH003());
		assertTrue(response.can(ProtocolVersion.H004));
		assertEquals(ProtocolVersion.H004, response.getMaxVersion());

		response = hev("OTHERHOST");
		assertEquals(ReturnCode.EBICS_UNKNOWN_HOSTID.getValue(), response.getSystemReturnCode().getReturnCode().getValue());
		assertTrue(response.getVersionNumbers().isEmpty());
	}
}
