/*
 * Prints the H004 key management requests (unsecured, unsigned with H3K order data, and the one
 * without public key digests) and parses each back into an empty root, as the bank side would.
 * Each round trip also requires the printed header to carry authenticate="true". refusedWithout
 * removes a mandatory element from the printed text by regex and expects parsing to throw
 * SAXException. The H3K test parses the carried order data again with its own namespace.
 */
package de.garvovio.ebics.schema.keymgmtrequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.h004.AuthenticationCertificateInfoType;
import de.garvovio.ebics.schema.h004.EncryptionCertificateInfoType;
import de.garvovio.ebics.schema.h004.H3KRequestOrderData;
import de.garvovio.ebics.schema.h004.SignatureCertificateInfoType;
import de.garvovio.ebics.schema.orders.UserSignatureData;
import de.garvovio.ebics.schema.request.OrderAttribute;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.request.Product;
import de.garvovio.ebics.schema.s001.OrderSignatureDataType;
import de.garvovio.ebics.schema.signature.Signature;
import de.garvovio.ebics.schema.signature.X509Data;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.EncryptionVersion;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.Nonce;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SecurityMedium;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.ebics.schema.types.UserID;
import de.garvovio.ebics.security.AuthenticationHandler;
import de.garvovio.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * The key management requests (INI/HIA, HSA/H3K, HPB) and the H3K order data, printed and parsed
 * back as the stand-in bank reads them.
 */
public class KeyManagementRequestTest {

	/**
	 * Short name for the protocol version every request here uses.
	 */
	private static final ProtocolVersion H004 = ProtocolVersion.H004;

	/**
	 * Prints the request, checks for the authenticate attribute on the header, and parses into the
	 * given root, which it returns filled.
	 */
	private static <T extends EbicsRootElement> T roundTrip(EbicsRootElement printed, String namespace, T root) throws Exception {
		byte[] xml = EbicsPrintStream.toByteArray(printed);
		String s = new String(xml, "UTF-8");
		assertTrue(s, s.contains("<header authenticate=\"true\">"));
		EbicsHandler.parse(new ByteArrayInputStream(xml), new EbicsRootParser(namespace, root));
		return root;
	}

	/** Parsing the printed request with a mandatory element taken out fails */
	private static void refusedWithout(EbicsRootElement printed, String regex, EbicsRootElement root) throws Exception {
		// Works on the text, because a removed element cannot be built through the element
		// classes.
		String xml = new String(EbicsPrintStream.toByteArray(printed), "UTF-8");
		String cut = xml.replaceAll(regex, "");
		// Ensures the regex matched, so a SAXException below comes from the missing element and
		// not from something else.
		assertTrue(cut.length() < xml.length());
		// The root passed in must be a fresh empty one; the root from roundTrip is already filled.
		assertThrows(SAXException.class, () -> EbicsHandler.parse(
				new ByteArrayInputStream(cut.getBytes("UTF-8")), new EbicsRootParser(H004.getNamespace(), root)));
	}

	/**
	 * Order details with no second value and attribute DZNNN, used for the INI request.
	 */
	private static UnsecuredRequestOrderDetails details(OrderType type) {
		return new UnsecuredRequestOrderDetails(type, null, OrderAttribute.DZNNN);
	}

	@Test
	public void unsecuredRequest() throws Exception {
		UnsecuredRequestStaticHeader sh = new UnsecuredRequestStaticHeader(new HostID("EBIXHOST"),
				new PartnerID("PARTNER1"), new UserID("USER1"), details(OrderType.INI), new SecurityMedium("0000"));
		// The optional product and SystemID are set so that both are checked after the parse.
		sh.setProduct(new Product("Security", Locale.GERMAN, null));
		sh.setSystemID(new UserID("SYSTEM1"));
		// The empty root starts with a null header and body; parsing fills them in.
		EbicsUnsecuredRequest back = roundTrip(new EbicsUnsecuredRequest(H004, new UnsecuredRequestHeader(sh),
				new UnsecuredRequestBody(new UnsecuredRequestDataTransfer(new byte[] { 1, 2, 3 }))),
				H004.getNamespace(), new EbicsUnsecuredRequest(H004, null, null));
		UnsecuredRequestStaticHeader bsh = back.getHeader().getStatic();
		assertEquals("USER1", bsh.getUserID().getValue());
		assertEquals("SYSTEM1", bsh.getSystemID().getValue());
		assertEquals(Locale.GERMAN, back.getProduct().getLocale());
		assertEquals(OrderType.INI, bsh.getOrderDetails().getOrderType());
		// The order data comes back as a stream; reading it all must give the three bytes sent.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Streams.readAll(back.getBody().getDataTransfer().getOrderData()));
	}

	@Test
	public void unsignedRequestWithH3KOrderData() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair keys = kpg.generateKeyPair();
		// One self-signed certificate serves for all three certificate infos, so any of them can
		// be compared with its encoding.
		X509Certificate cert = AuthenticationHandler.X002.createSelfSignedCertificate(keys, new X500Principal("CN=USER1"));
		List<X509Certificate> certs = Collections.singletonList(cert);
		// The H3K order data is printed to bytes of its own, which the request then carries as
		// order data.
		byte[] h3k = EbicsPrintStream.toByteArray(new H3KRequestOrderData(
				new SignatureCertificateInfoType(new X509Data(certs), SignatureVersion.A006),
				new AuthenticationCertificateInfoType(new X509Data(certs), AuthenticationVersion.X002),
				new EncryptionCertificateInfoType(new X509Data(certs), EncryptionVersion.E002),
				new PartnerID("PARTNER1"), new UserID("USER1")));
		// One A006 order signature with the single byte 9 as its value goes into the user
		// signature data.
		UserSignatureData usd = new UserSignatureData(H004);
		usd.getSignatures().add(new OrderSignatureDataType(SignatureVersion.A006, new byte[] { 9 },
				new PartnerID("PARTNER1"), new UserID("USER1")));
		UnsignedRequestStaticHeader sh = new UnsignedRequestStaticHeader(new HostID("EBIXHOST"),
				new PartnerID("PARTNER1"), new UserID("USER1"),
				new UnsecuredRequestOrderDetails(OrderType.H3K, null, OrderAttribute.OZNNN), new SecurityMedium("0000"));
		EbicsUnsignedRequest request = new EbicsUnsignedRequest(H004, new UnsignedRequestHeader(sh),
				new UnsignedRequestBody(new UnsignedRequestDataTransfer(usd, h3k)));
		EbicsUnsignedRequest back = roundTrip(request, H004.getNamespace(), new EbicsUnsignedRequest(H004, null, null));
		// [^<]* matches only text, so the regex removes the whole OrderData element with its
		// content; the request must be refused without it.
		refusedWithout(request, "<OrderData>[^<]*</OrderData>", new EbicsUnsignedRequest(H004, null, null));
		// No product was set on this request, so none is read back.
		assertNull(back.getProduct());
		UnsignedRequestDataTransfer dt = back.getBody().getDataTransfer();
		// The signature data is decoded for H004, and its first entry is read as an order
		// signature.
		OrderSignatureDataType osd = (OrderSignatureDataType) dt.getSignatureData(H004).getSignatures().get(0);
		assertEquals(SignatureVersion.A006, osd.getSignatureVersion());
		assertArrayEquals(new byte[] { 9 }, osd.getSignatureValue());
		assertEquals("USER1", osd.getUserID().getValue());

		H3KRequestOrderData data = new H3KRequestOrderData();
		// The order data is a separate document and is parsed with the H3K namespace, not the
		// request's.
		EbicsHandler.parse(dt.getOrderData(), new EbicsRootParser(H3KRequestOrderData.URI, data));
		assertEquals(SignatureVersion.A006, data.getSignatureCertificateInfo().getSignatureVersion());
		assertEquals(EncryptionVersion.E002, data.getEncryptionCertificateInfo().getEncryptionVersion());
		// The DER encoding of the certificate survives printing and parsing byte for byte.
		assertArrayEquals(cert.getEncoded(),
				data.getAuthenticationCertificateInfo().getX509Data().getChoices().get(0).getX509Certificate().getValue());
		assertEquals("PARTNER1", data.getPartnerID().getValue());
	}

	@Test
	public void noPubKeyDigestsRequest() throws Exception {
		// Setting the last byte makes the nonce differ from all zeros, so the comparison after
		// parsing checks real content.
		byte[] nonce = new byte[16];
		nonce[15] = 1;
		EbicsNoPubKeyDigestsRequest request = new EbicsNoPubKeyDigestsRequest(H004, new NoPubKeyDigestsRequestHeader(
				new HostID("EBIXHOST"), new Nonce(nonce), new TimeStamp(new Date()), new PartnerID("PARTNER1"),
				new UserID("USER1"), null, null, new OrderDetails(OrderType.HPB, null, OrderAttribute.DZHNN),
				new SecurityMedium("0000")));
		// 20 bytes match a SHA-1 digest and 128 bytes a 1024-bit RSA signature, as used with X001.
		Signature signature = new Signature(AuthenticationVersion.X001, new byte[20]);
		signature.setSignatureValue(new byte[128]);
		request.setAuthSignature(signature);
		EbicsNoPubKeyDigestsRequest back = roundTrip(request, H004.getNamespace(),
				new EbicsNoPubKeyDigestsRequest(H004, null));
		// The body may be printed self-closing or as an empty pair with whitespace; the
		// alternatives cover both, and a request without a body is refused.
		refusedWithout(request, "<body\\s*/>|<body>\\s*</body>", new EbicsNoPubKeyDigestsRequest(H004, null));
		assertArrayEquals(nonce, back.getNonce().getValue());
		assertEquals(OrderType.HPB, back.getHeader().getStatic().getOrderDetails().getOrderType());
		assertNull(back.getProduct());
		// Parsing maps the X001 signature to the RSA with SHA-1 method.
		assertEquals(Signature.RSA_SHA1, back.getAuthSignature().getSignatureMethod());
		assertEquals(20, back.getAuthSignature().getDigestValue().length);
	}
}
