/*
 * Builds one H004 receipt request, gives it an authentication signature whose digest is computed
 * by a content handler fed while the request is printed, and writes it to a temporary file. The
 * tests run SignatureContentHandler.main on that file, capture what it prints to System.err, and
 * compare the "Digest is" line with the digests computed in process. The last test copies the file
 * through a namespace-aware SAX parse and OutputContentHandler and checks that the tool reports
 * the same digest for the copy.
 */
package de.garvovio.ebics.schema;

import static org.junit.Assert.assertEquals;

import de.garvovio.ebics.schema.orders.TransferReceipt;
import de.garvovio.ebics.schema.request.Body;
import de.garvovio.ebics.schema.request.EbicsRequest;
import de.garvovio.ebics.schema.request.Header;
import de.garvovio.ebics.schema.request.Mutable;
import de.garvovio.ebics.schema.request.Static;
import de.garvovio.ebics.schema.signature.Signature;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.ReceiptCode;
import de.garvovio.ebics.schema.types.TransactionID;
import de.garvovio.ebics.schema.types.TransactionPhase;
import de.garvovio.util.HexTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.XMLReader;

/**
 * The digest tool (SignatureContentHandler's main) run on a request printed by the code gives the
 * digests the content handlers compute while the request is printed.
 */
public class SignatureContentHandlerTest {

	/**
	 * Built once for the class and reused by every test; the file holds its printed form and is
	 * deleted after the class.
	 */
	private static EbicsRequest request;
	private static File file;

	@BeforeClass
	public static void printRequest() throws Exception {
		// A receipt-phase request with a 16-byte all-zero transaction ID and a positive receipt
		// code, so its content is the same on every run.
		request = new EbicsRequest(ProtocolVersion.H004,
				new Header(new Static(new HostID("EBIXHOST"), new TransactionID(new byte[16])),
						new Mutable(TransactionPhase.RECEIPT, null)),
				new Body(new TransferReceipt(new ReceiptCode(true))));
		// The digest is computed before the signature is attached. authenticationDigest later
		// recomputes it with the signature present and expects the same value, so the handler must
		// leave the signature out of what it hashes.
		request.setAuthSignature(new Signature(AuthenticationVersion.X002, digest(new EbicsSignatureContentHandler())));
		// 256 bytes, the length of a 2048-bit RSA signature, so the printed element is complete.
		request.getAuthSignature().setSignatureValue(new byte[256]);
		file = File.createTempFile("request", ".xml");
		// The try block closes the stream, so the file is complete before any test reads it.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			new EbicsPrintStream(fos).printOut(request);
		}
	}

	@AfterClass
	public static void deleteFile() {
		file.delete();
	}

	/** The digest of the handler fed by printing the request. */
	private static byte[] digest(SignatureContentHandler handler) throws Exception {
		// Printing feeds the handler the request's events, and the second digest() call finishes
		// the hash.
		new EbicsPrintStream(handler).printOut(request);
		return handler.digest().digest();
	}

	/** Runs the tool and returns what it writes to System.err; the tool's VALIDATE is put back. */
	private static String runMain(String... args) throws Exception {
		// System.err and VALIDATE are saved because the tool may change them, and the finally
		// block restores them even when main throws.
		PrintStream err = System.err;
		boolean validate = EbicsHandler.VALIDATE;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bos, true, "UTF-8"));
		try {
			SignatureContentHandler.main(args);
		} finally {
			System.setErr(err);
			EbicsHandler.VALIDATE = validate;
		}
		// Trimming removes the line end the tool prints after the message.
		return bos.toString("UTF-8").trim();
	}

	@Test
	public void authenticationDigest() throws Exception {
		String expected = HexTool.toHex(digest(new EbicsSignatureContentHandler()));
		assertEquals(HexTool.toHex(request.getAuthSignature().getDigestValue()), expected);
		// With only a file path the tool reports the authentication digest.
		assertEquals("Digest is " + expected, runMain(file.getPath()));
	}

	@Test
	public void signedInfoDigest() throws Exception {
		String expected = HexTool.toHex(digest(new SignedInfoSignatureContentHandler()));
		// The extra "signature" argument makes the tool report the SignedInfo digest instead.
		assertEquals("Digest is " + expected, runMain(file.getPath(), "signature"));
	}

	/** A namespace-aware parse copied by OutputContentHandler digests as the original */
	@Test
	public void copyOfTheRequest() throws Exception {
		File copy = File.createTempFile("copy", ".xml");
		copy.deleteOnExit();
		try (FileOutputStream fos = new FileOutputStream(copy)) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness gives OutputContentHandler the URIs it needs to write the copy
			// with the same namespaces.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(new OutputContentHandler(fos));
			reader.parse(file.toURI().toString());
		}
		// The copy's bytes may differ from the original, but the digest the tool reports must not.
		assertEquals(runMain(file.getPath()), runMain(copy.getPath()));
	}
}
