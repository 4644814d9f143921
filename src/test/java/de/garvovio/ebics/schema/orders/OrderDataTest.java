/*
 * Parses order data of the bank's answers from XML written in the tests into empty H004 roots and
 * checks the values read. Each positive test then calls reprint: the parsed element is printed,
 * that output is parsed into a fresh root and printed again, and the two prints must match. The
 * last test checks that leaving out a mandatory child after optional ones is refused, wrapping
 * HVDOrderParams in an anonymous root so it can be parsed on its own.
 */
package de.garvovio.ebics.schema.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * Order data of the bank's answers (HPB, HPD, HKD, HVU), parsed from XML written here.
 */
public class OrderDataTest {

	/**
	 * Namespace of every root parsed here.
	 */
	private static final String NS = ProtocolVersion.H004.getNamespace();

	/**
	 * Fills the given empty root from the XML text and returns it.
	 */
	private static <T extends EbicsRootElement> T parse(String xml, T root) throws Exception {
		EbicsHandler.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new EbicsRootParser(NS, root));
		return root;
	}

	/** Printing the parsed element and parsing it again gives the same XML. */
	private static <T extends EbicsRootElement> void reprint(T parsed, T fresh) throws Exception {
		// The first print is compared with a print of its own reparse, not with the input, since
		// the hand-written input differs in whitespace and layout.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new EbicsPrintStream(bos).printOut(parsed);
		String once = bos.toString("UTF-8");
		// reset lets the second print reuse the same buffer.
		bos.reset();
		new EbicsPrintStream(bos).printOut(parse(once, fresh));
		assertEquals(once, bos.toString("UTF-8"));
	}

	/**
	 * Builds one key info element with the ds prefix; the root written by the caller must declare
	 * that prefix. toByteArray gives two's-complement bytes, so exponent 65537 becomes 01 00 01,
	 * which base64 encodes as AQAB.
	 */
	private static String keyInfo(String name, String versionElement, String version, RSAPublicKey key) {
		Base64.Encoder b64 = Base64.getEncoder();
		return "<" + name + "><PubKeyValue><ds:RSAKeyValue>"
				+ "<ds:Modulus>" + b64.encodeToString(key.getModulus().toByteArray()) + "</ds:Modulus>"
				+ "<ds:Exponent>" + b64.encodeToString(key.getPublicExponent().toByteArray()) + "</ds:Exponent>"
				+ "</ds:RSAKeyValue></PubKeyValue>"
				+ "<" + versionElement + ">" + version + "</" + versionElement + "></" + name + ">\n";
	}

	@Test
	public void hpbResponseOrderData() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		// Two separate key pairs let the checks tell the authentication key from the encryption
		// key.
		RSAPublicKey auth = (RSAPublicKey) kpg.generateKeyPair().getPublic();
		RSAPublicKey encr = (RSAPublicKey) kpg.generateKeyPair().getPublic();
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<HPBResponseOrderData xmlns=\"" + NS + "\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">\n"
				+ keyInfo("AuthenticationPubKeyInfo", "AuthenticationVersion", "X002", auth)
				+ keyInfo("EncryptionPubKeyInfo", "EncryptionVersion", "E002", encr)
				+ "<HostID>EBIXHOST</HostID>\n"
				+ "</HPBResponseOrderData>";
		HPBResponseOrderData hpb = parse(xml, new HPBResponseOrderData(ProtocolVersion.H004));
		// RSA public keys compare equal when the key rebuilt from modulus and exponent matches the
		// generated one.
		assertEquals(auth, hpb.getAuthenticationPubKeyInfo().getPubKeyValue().getRSAKeyValue().getPublicKey());
		assertEquals(encr, hpb.getEncryptionPubKeyInfo().getPubKeyValue().getRSAKeyValue().getPublicKey());
		assertEquals(AuthenticationVersion.X002, hpb.getAuthenticationPubKeyInfo().getAuthenticationVersion());
		assertEquals(EncryptionVersion.E002, hpb.getEncryptionPubKeyInfo().getEncryptionVersion());
		assertEquals("EBIXHOST", hpb.getHostID().getValue());
		reprint(hpb, new HPBResponseOrderData(ProtocolVersion.H004));
	}

	@Test
	public void hpdResponseOrderData() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<HPDResponseOrderData xmlns=\"" + NS + "\">\n"
				+ " <AccessParams>\n"
				+ "  <URL valid_from=\"2026-01-01T00:00:00.000Z\">https://ebics.example.com/ebics</URL>\n"
				+ "  <Institute>Example Bank</Institute>\n"
				+ "  <HostID>EBIXHOST</HostID>\n"
				+ " </AccessParams>\n"
				+ " <ProtocolParams>\n"
				+ "  <Version>\n"
				+ "   <Protocol>H003 H004</Protocol>\n"
				+ "   <Authentication>X001 X002</Authentication>\n"
				+ "   <Encryption>E001 E002</Encryption>\n"
				+ "   <Signature>A004 A005 A006</Signature>\n"
				+ "  </Version>\n"
				+ "  <Recovery supported=\"false\"/>\n"
				+ "  <PreValidation supported=\"true\"/>\n"
				+ "  <X509Data supported=\"true\" persistent=\"false\"/>\n"
				+ "  <ClientDataDownload/>\n"
				+ " </ProtocolParams>\n"
				+ "</HPDResponseOrderData>";
		HPDResponseOrderData hpd = parse(xml, new HPDResponseOrderData(ProtocolVersion.H004));
		assertEquals("https://ebics.example.com/ebics", hpd.getAccessParams().getUrls().get(0).getURL().toString());
		assertEquals("EBIXHOST", hpd.getAccessParams().getHostID().getValue());
		HPDProtocolParams pp = hpd.getProtocolParams();
		HPDVersion v = pp.getVersion();
		// Space-separated values keep their order, so index 1 of "H003 H004" is H004 and index 2
		// of "A004 A005 A006" is A006.
		assertEquals(2, v.getProtocol().size());
		assertEquals(ProtocolVersion.H004, v.getProtocol().get(1));
		assertEquals(AuthenticationVersion.X002, v.getAuthentication().get(1));
		assertEquals(EncryptionVersion.E001, v.getEncryption().get(0));
		assertEquals(SignatureVersion.A006, v.getSignature().get(2));
		// Recovery is false from supported="false", and PreValidation is true from its attribute.
		assertFalse(pp.isRecovery());
		assertTrue(pp.isPreValidation());
		// The empty ClientDataDownload element counts as true; DownloadableOrderData is absent, so
		// it reads as false.
		assertTrue(pp.isClientDataDownload());
		assertFalse(pp.isDownloadableOrderData());
		reprint(hpd, new HPDResponseOrderData(ProtocolVersion.H004));
	}

	@Test
	public void hkdResponseOrderData() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<HKDResponseOrderData xmlns=\"" + NS + "\">\n"
				+ " <PartnerInfo>\n"
				+ "  <AddressInfo><Name>Muster GmbH</Name><City>Frankfurt</City><Country>DE</Country></AddressInfo>\n"
				+ "  <BankInfo><HostID>EBIXHOST</HostID></BankInfo>\n"
				+ "  <OrderInfo><OrderType>CCT</OrderType><TransferType>Upload</TransferType>"
				+ "<Description>Credit transfer</Description></OrderInfo>\n"
				+ " </PartnerInfo>\n"
				+ " <UserInfo>\n"
				+ "  <UserID Status=\"1\">USER1</UserID>\n"
				+ "  <Name>Max Muster</Name>\n"
				+ "  <Permission AuthorisationLevel=\"E\"><OrderTypes>CCT HPD</OrderTypes></Permission>\n"
				+ " </UserInfo>\n"
				+ "</HKDResponseOrderData>";
		HKDResponseOrderData hkd = parse(xml, new HKDResponseOrderData(ProtocolVersion.H004));
		AddressInfo address = hkd.getPartnerInfo().getAddressInfo();
		assertEquals("Muster GmbH", address.getName());
		assertEquals("Frankfurt", address.getCity());
		// AddressInfo without a Street element leaves the street null.
		assertEquals(null, address.getStreet());
		assertEquals("DE", address.getCountry());
		assertEquals("EBIXHOST", hkd.getPartnerInfo().getBankInfo().getHostID().getValue());
		UserInfo user = hkd.getUserInfos().get(0);
		assertEquals("USER1", user.getUserID().getValue());
		// The Status attribute of UserID is read as the number 1.
		assertEquals(1, user.getUserID().getStatus());
		assertEquals("Max Muster", user.getName().getValue());
		// The authorisation level comes from the attribute of the first Permission.
		assertEquals("E", user.getPermissions().get(0).getAuthorisationLevel());
		reprint(hkd, new HKDResponseOrderData(ProtocolVersion.H004));
	}

	@Test
	public void hvuResponseOrderData() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<HVUResponseOrderData xmlns=\"" + NS + "\">\n"
				+ " <OrderDetails>\n"
				+ "  <OrderType>CCT</OrderType><FileFormat CountryCode=\"DE\">pain.001</FileFormat><OrderID>A001</OrderID>"
				+ "<OrderDataSize>1234</OrderDataSize>\n"
				+ "  <SigningInfo readyToBeSigned=\"true\" NumSigRequired=\"2\" NumSigDone=\"1\"/>\n"
				+ "  <SignerInfo><PartnerID>PARTNER1</PartnerID><UserID>USER1</UserID>"
				+ "<Timestamp>2026-01-01T10:00:00.000Z</Timestamp><Permission AuthorisationLevel=\"A\"/></SignerInfo>\n"
				+ "  <OriginatorInfo><PartnerID>PARTNER1</PartnerID><UserID>USER2</UserID><Name>Erika</Name>"
				+ "<Timestamp>2026-01-01T09:00:00.000Z</Timestamp></OriginatorInfo>\n"
				+ " </OrderDetails>\n"
				+ "</HVUResponseOrderData>";
		HVUResponseOrderData hvu = parse(xml, new HVUResponseOrderData(ProtocolVersion.H004));
		OrderDetails od = hvu.getOrders().get(0);
		// The country code is the attribute on FileFormat, not a child element.
		assertEquals("DE", od.getFileFormat().getCountryCode().getValue());
		assertTrue(od.getSigningInfo().isReadyToBeSigned());
		assertEquals(2, od.getSigningInfo().getNumSigRequired());
		assertEquals(1, od.getSigningInfo().getNumSigDone());
		SignerInfo signer = od.getSigners().get(0);
		assertEquals("USER1", signer.getUserID().getValue());
		assertEquals("A", signer.getAuthorisationLevel());
		assertEquals("USER2", od.getOriginatorInfo().getUserID().getValue());
		assertEquals("Erika", od.getOriginatorInfo().getName().getValue());
		// The OriginatorInfo timestamp, not the SignerInfo one, is read as UTC because of its Z.
		// 20454 days of 86400 seconds plus 9 hours of 3600 seconds gives 1767258000 seconds, shown
		// here in milliseconds; the SignerInfo time would be one hour later.
		assertEquals(1767258000000L, od.getOriginatorInfo().getTimestamp().getDate().getTime());
		reprint(hvu, new HVUResponseOrderData(ProtocolVersion.H004));
	}

	/** OriginatorInfo of HVU order details and OrderID of HVD order params are mandatory, also after optional children. */
	@Test
	public void missingMandatoryChildIsRefused() throws Exception {
		try {
			// Optional SignerInfo is present, but the mandatory OriginatorInfo after it is
			// missing.
			parse("<HVUResponseOrderData xmlns=\"" + NS + "\"><OrderDetails><OrderType>CCT</OrderType><OrderID>A001</OrderID>"
					+ "<OrderDataSize>12</OrderDataSize><SigningInfo readyToBeSigned=\"true\" NumSigRequired=\"2\" NumSigDone=\"1\"/>"
					+ "<SignerInfo><PartnerID>PARTNER1</PartnerID><UserID>USER1</UserID><Timestamp>2026-01-01T10:00:00.000Z</Timestamp>"
					+ "<Permission AuthorisationLevel=\"A\"/></SignerInfo></OrderDetails></HVUResponseOrderData>",
					new HVUResponseOrderData(ProtocolVersion.H004));
			fail("HVU order details without OriginatorInfo accepted");
		} catch (SAXException expected) {
		}
		// HVDOrderParams is not a root element, so this anonymous root named holder, which
		// declares no namespaces, creates it as a child when parser.allowChild(0) permits and
		// returns null otherwise.
		EbicsRootElement holder = new EbicsRootElement() {
			private static final long serialVersionUID = 1L;
			public String name() { return "holder"; }
			protected void addNamespaceDecls(EbicsPrintStream ps) { }
			protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) {
				return parser.allowChild(0) ? new HVDOrderParams() : null;
			}
		};
		try {
			// HVDOrderParams holding optional FileFormat but no OrderID must be refused.
			parse("<holder xmlns=\"" + NS + "\"><HVDOrderParams><PartnerID>PARTNER1</PartnerID><OrderType>CCT</OrderType>"
					+ "<FileFormat>pain.001</FileFormat></HVDOrderParams></holder>", holder);
			fail("HVD order params without OrderID accepted");
		} catch (SAXException expected) {
		}
	}
}
