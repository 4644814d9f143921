/*
 * Checks the version-query messages of the H000 namespace. The request is printed and inspected as
 * text, then parsed back. The response, listing two protocol versions, is printed and parsed back
 * to check its return code, report text and version queries. Both tests print through the shared
 * helper and parse into an empty root handed to EbicsRootParser.
 */
package de.garvovio.ebics.schema.h000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.ReportText;
import de.garvovio.ebics.schema.types.ReturnCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class HEVTest {

	/**
	 * Prints any root element into a byte array and returns the XML.
	 */
	private static byte[] print(EbicsRootElement root) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new EbicsPrintStream(bos).printOut(root);
		return bos.toByteArray();
	}

	@Test
	public void requestIsPrinted() throws Exception {
		byte[] xml = print(new EbicsHEVRequest(new HostID("EBIXHOST")));
		String s = new String(xml, StandardCharsets.UTF_8);
		// The message is used as the failure text, so a failing check shows the whole XML.
		assertTrue(s, s.contains("<ebicsHEVRequest xmlns=\"http://www.ebics.org/H000\""));
		assertTrue(s, s.contains("<HostID>EBIXHOST</HostID>"));
		// The parser fills the empty request passed in with the namespace, and returns it.
		EbicsHEVRequest back = (EbicsHEVRequest) EbicsHandler.parse(new ByteArrayInputStream(xml),
				new EbicsRootParser(EbicsHEVRequest.NS, new EbicsHEVRequest()));
		assertEquals("EBIXHOST", back.getHostID().getValue());
	}

	@Test
	public void responseIsParsedWithItsVersions() throws Exception {
		EbicsHEVResponse response = new EbicsHEVResponse(
				new SystemReturnCode(ReturnCode.EBICS_OK, ReportText.getReportFor(Locale.ENGLISH, ReturnCode.EBICS_OK)),
				Arrays.asList(new EbicsHEVResponse.VersionNumber("02.40", "H003"),
						new EbicsHEVResponse.VersionNumber("02.50", "H004")));
		EbicsHEVResponse back = (EbicsHEVResponse) EbicsHandler.parse(new ByteArrayInputStream(print(response)),
				new EbicsRootParser(EbicsHEVRequest.NS, new EbicsHEVResponse()));
		assertEquals(ReturnCode.EBICS_OK, back.getSystemReturnCode().getReturnCode());
		// The English report text for EBICS_OK reads back as "[EBICS_OK] OK".
		assertEquals("[EBICS_OK] OK", back.getSystemReturnCode().getReportText().getValue());
		assertEquals(2, back.getVersionNumbers().size());
		// can is true only for versions the response lists, so H002, which is absent, gives false.
		assertTrue(back.can(ProtocolVersion.H003));
		assertTrue(back.can(ProtocolVersion.H004));
		assertFalse(back.can(ProtocolVersion.H002));
		// assertSame holds because ProtocolVersion.H004 is a single constant; the higher of the
		// two listed versions is H004.
		assertSame(ProtocolVersion.H004, back.getMaxVersion());
	}
}
