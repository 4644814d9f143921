/*
 * Parses hand-written H004 bank responses and checks both the parsed fields and which exception
 * checkOK throws. The ebicsResponse helper inserts a chosen return code into the header and
 * another into the body. A success header with an error body throws the body's exception, and an
 * error header throws its own exception even when the body reports success. The parser rejects a
 * response without ReportText but accepts one without AuthSignature. The last test prints a key
 * management response and parses it back, so printer and parser have to agree.
 */
package de.garvovio.ebics.schema.response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.keymgmtresponse.EbicsKeyManagementResponse;
import de.garvovio.ebics.schema.keymgmtresponse.KeyManagementResponseBody;
import de.garvovio.ebics.schema.keymgmtresponse.KeyManagementResponseHeader;
import de.garvovio.ebics.schema.keymgmtresponse.KeyManagementResponseMutableHeader;
import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.ReturnCode;
import de.garvovio.ebics.schema.types.TransactionPhase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * Responses of the bank parsed, their return codes mapped to exceptions by checkOK.
 */
public class ResponseTest {

	/**
	 * The XML signature namespace, bound to the ds prefix used by the signature block in the
	 * template.
	 */
	private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

	/**
	 * Chooses the key management or the plain response parser for H004; the result is returned as
	 * Object and each caller casts it.
	 */
	private static Object parse(String xml, boolean keyManagement) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
		return EbicsHandler.parse(is, keyManagement ? EbicsKeyManagementResponse.createParser(ProtocolVersion.H004)
				: EbicsResponse.createParser(ProtocolVersion.H004));
	}

	/**
	 * Builds a complete ebicsResponse: a 16-byte transaction ID written as 32 hex digits, three
	 * segments, segment 1 not last, order ID A001, and the two codes inserted as text. The Base64
	 * DigestValue and SignatureValue are compared below with the byte arrays the parser must
	 * produce.
	 */
	private static String ebicsResponse(String headerCode, String bodyCode) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ebicsResponse xmlns=\"urn:org:ebics:H004\" xmlns:ds=\"" + DS + "\" Version=\"H004\" Revision=\"1\">\n"
				+ " <header authenticate=\"true\">\n"
				+ "  <static><TransactionID>000102030405060708090A0B0C0D0E0F</TransactionID><NumSegments>3</NumSegments></static>\n"
				+ "  <mutable><TransactionPhase>Initialisation</TransactionPhase>"
				+ "<SegmentNumber lastSegment=\"false\">1</SegmentNumber><OrderID>A001</OrderID>"
				+ "<ReturnCode>" + headerCode + "</ReturnCode><ReportText>report</ReportText></mutable>\n"
				+ " </header>\n"
				+ " <AuthSignature>\n"
				+ "  <ds:SignedInfo>\n"
				+ "   <ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>\n"
				+ "   <ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>\n"
				+ "   <ds:Reference URI=\"#xpointer(//*[@authenticate='true'])\">\n"
				+ "    <ds:Transforms><ds:Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/></ds:Transforms>\n"
				+ "    <ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>\n"
				+ "    <ds:DigestValue>AQIDBA==</ds:DigestValue>\n"
				+ "   </ds:Reference>\n"
				+ "  </ds:SignedInfo>\n"
				+ "  <ds:SignatureValue>BQYH</ds:SignatureValue>\n"
				+ " </AuthSignature>\n"
				+ " <body><ReturnCode authenticate=\"true\">" + bodyCode + "</ReturnCode>"
				+ "<TimestampBankParameter authenticate=\"true\">2026-01-01T00:00:00.000Z</TimestampBankParameter></body>\n"
				+ "</ebicsResponse>";
	}

	@Test
	public void ebicsResponseIsParsedAndChecked() throws Exception {
		// The header code 000000 passes, so checkOK goes on to the body's 090005 and throws
		// NoDownloadDataAvailableException.
		EbicsResponse r = (EbicsResponse) parse(ebicsResponse("000000", "090005"), false);
		ResponseHeader.StaticHeader sh = r.getHeader().getStatic();
		// The 32 hex digits of TransactionID must decode to 16 bytes.
		assertEquals(16, sh.getTransactionID().getValue().length);
		assertEquals(3, sh.getNumSegments().intValue());
		ResponseMutableHeader m = r.getHeader().getMutable();
		assertEquals(TransactionPhase.INITIALIZATION, m.getTransactionPhase());
		assertFalse(m.getSegmentNumber().isLastSegment());
		assertEquals("A001", m.getOrderID().getValue());
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, r.getAuthSignature().getDigestValue());
		assertArrayEquals(new byte[] { 5, 6, 7 }, r.getAuthSignature().getSignatureValue());
		assertNotNull(r.getTimestampBankParameters());
		assertNull(r.getBody().getDataTransfer());
		try {
			// fail() after checkOK makes the test break if no exception is thrown at all.
			r.checkOK();
			fail();
		} catch (NoDownloadDataAvailableException e) {
			assertEquals(AuthenticatedReturnCode.EBICS_NO_DOWNLOAD_DATA_AVAILABLE, e.getReturnCode());
		}
		// the header's code is checked first
		try {
			((EbicsResponse) parse(ebicsResponse("091101", "000000"), false)).checkOK();
			fail();
		} catch (UnknownTransactionIdException e) {
			assertEquals("report", e.getReportText());
		}
		// the authentication signature is optional
		String unsigned = ebicsResponse("000000", "000000").replaceAll("(?s) <AuthSignature>.*</AuthSignature>\n", "");
		assertNull(((EbicsResponse) parse(unsigned, false)).getAuthSignature());
	}

	@Test
	public void keyManagementResponseIsParsedAndChecked() throws Exception {
		// Only the header carries an error code (091002) and the body says 000000, so any
		// exception from checkOK comes from the header. The static header is empty and the body
		// holds an encrypted DataTransfer.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ebicsKeyManagementResponse xmlns=\"urn:org:ebics:H004\" Version=\"H004\" Revision=\"1\">\n"
				+ " <header authenticate=\"true\">\n"
				+ "  <static/>\n"
				+ "  <mutable><OrderID>A002</OrderID><ReturnCode>091002</ReturnCode><ReportText>locked</ReportText></mutable>\n"
				+ " </header>\n"
				+ " <body>\n"
				+ "  <DataTransfer>\n"
				+ "   <DataEncryptionInfo authenticate=\"true\">\n"
				+ "    <EncryptionPubKeyDigest Version=\"E002\" Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\">AQID</EncryptionPubKeyDigest>\n"
				+ "    <TransactionKey>BAUG</TransactionKey>\n"
				+ "   </DataEncryptionInfo>\n"
				+ "   <OrderData>BwgJ</OrderData>\n"
				+ "  </DataTransfer>\n"
				+ "  <ReturnCode authenticate=\"true\">000000</ReturnCode>\n"
				+ " </body>\n"
				+ "</ebicsKeyManagementResponse>";
		EbicsKeyManagementResponse r = (EbicsKeyManagementResponse) parse(xml, true);
		assertEquals("A002", r.getHeader().getMutable().getOrderID().getValue());
		// OrderData and TransactionKey are both Base64 in the XML and must come back as raw bytes.
		assertArrayEquals(new byte[] { 7, 8, 9 }, r.getBody().getDataTransfer().getOrderData());
		assertArrayEquals(new byte[] { 4, 5, 6 }, r.getBody().getDataTransfer().getDataEncryption().getTransactionKey().getValue());
		// This body has no TimestampBankParameter element, so the getter returns null.
		assertNull(r.getTimestampBankParameters());
		try {
			r.checkOK();
			fail();
		} catch (InvalidUserOrStateException e) {
			// The key management header code is looked up in ReturnCode, not
			// AuthenticatedReturnCode, and gives InvalidUserOrStateException together with the
			// report text.
			assertEquals(ReturnCode.EBICS_INVALID_USER_OR_USER_STATE, e.getReturnCode());
			assertEquals("locked", e.getReportText());
		}
		// ReportText is mandatory
		assertThrows(SAXException.class, () -> parse(xml.replace("<ReportText>locked</ReportText>", ""), true));
	}

	@Test
	public void keyManagementResponseIsPrintedAsTheBankDoes() throws Exception {
		// Only a Locale and a return code are given for the mutable header, yet the printed XML
		// must get past the parser, which requires ReportText.
		EbicsKeyManagementResponse r = new EbicsKeyManagementResponse(ProtocolVersion.H004,
				new KeyManagementResponseHeader(new KeyManagementResponseMutableHeader(Locale.ENGLISH, ReturnCode.EBICS_OK)),
				new KeyManagementResponseBody(AuthenticatedReturnCode.EBICS_OK));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new EbicsPrintStream(bos).printOut(r);
		String xml = new String(bos.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<header authenticate=\"true\">"));
		EbicsKeyManagementResponse back = (EbicsKeyManagementResponse) parse(xml, true);
		// EBICS_OK in both the header and the body must let checkOK return normally.
		back.checkOK();
		assertEquals(ReturnCode.EBICS_OK, back.getHeader().getMutable().getReturnCode());
		assertNull(back.getBody().getDataTransfer());
	}
}
