/*
 * Parses a one-element document into a given string type through Holder, a minimal root element.
 * Values that are out of pattern or too long must fail with SAXException, while valid ones are
 * trimmed and stored. parse returns the same instance it received, because Holder hands exactly
 * that instance to the parser as its only child.
 */
package de.garvovio.ebics.schema.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.ElementParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * String types check their pattern and length while a document is parsed.
 */
public class StringTypesTest {

	/**
	 * Root element holding one child of the type under test.
	 */
	private static class Holder extends EbicsRootElement {
		private static final long serialVersionUID = 1L;
		private final EbicsElement child;

		Holder(EbicsElement child) {
			this.child = child;
		}

		@Override
		public String name() {
			return "holder";
		}

		@Override
		protected void addNamespaceDecls(EbicsPrintStream ps) {
		}

		@Override
		protected EbicsElement createChild(ElementParser parser, String uri, String localName, String name) {
			// The element name is never looked at; the same child is returned whenever
			// allowChild(0) permits it, so the tag could be anything, not only value.
			return parser.allowChild(0) ? child : null;
		}
	}

	private static <T extends EbicsElement> T parse(T element, String text) throws Exception {
		// The text goes in unescaped and untrimmed, so the type sees surrounding spaces as
		// written, as the " PARTNER1 " case shows.
		String xml = "<holder><value>" + text + "</value></holder>";
		EbicsHandler.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				new EbicsRootParser(null, new Holder(element)));
		return element;
	}

	private static void assertRejected(EbicsElement element, String text) throws Exception {
		try {
			parse(element, text);
			// fail's message names the value that got through; its AssertionError is not a
			// SAXException, so the catch below does not swallow it.
			fail("accepted '" + text + "'");
		} catch (SAXException expected) {
		}
	}

	@Test
	public void patternIsChecked() throws Exception {
		assertEquals("PARTNER1", parse(new PartnerID(), " PARTNER1 ").getValue());
		assertRejected(new PartnerID(), "PART-NER");
		assertRejected(new SecurityMedium(), "12a4");
		assertRejected(new TransactionPhase(), "Init");
	}

	@Test
	public void lengthIsChecked() throws Exception {
		// 36 characters are too many for a UserID.
		assertRejected(new UserID(), "U".repeat(36));
		// 34 hex digits are rejected, while 32 digits in mixed case are accepted and decode to 16
		// bytes.
		assertRejected(new Nonce(), "0123456789ABCDEF0123456789ABCDEF00");
		assertEquals(16, parse(new Nonce(), "0123456789ABCDEF0123456789abcdef").getValue().length);
	}
}
