/*
 * Checks how return code constants become exceptions and texts. ReturnCode.throwException takes a
 * ReportText and AuthenticatedReturnCode.throwException takes no argument. Error codes throw their
 * own subclass where one exists and a plain EbicsException otherwise. Success codes return without
 * throwing.
 */
package de.garvovio.ebics.schema.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import de.garvovio.ebics.schema.response.AuthenticationFailedException;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.response.NoDownloadDataAvailableException;

import java.util.Locale;

import org.junit.Test;

public class ReturnCodeTest {

	@Test
	public void errorCodesThrowTheirException() throws Exception {
		try {
			ReturnCode.EBICS_AUTHENTICATION_FAILED.throwException(new ReportText("bad signature"));
			fail();
		} catch (AuthenticationFailedException e) {
			assertSame(ReturnCode.EBICS_AUTHENTICATION_FAILED, e.getReturnCode());
			// The message is the six-digit code, a colon and the report text.
			assertEquals("061001:bad signature", e.getMessage());
		}
		try {
			AuthenticatedReturnCode.EBICS_NO_DOWNLOAD_DATA_AVAILABLE.throwException();
			fail();
		} catch (NoDownloadDataAvailableException e) {
			assertSame(AuthenticatedReturnCode.EBICS_NO_DOWNLOAD_DATA_AVAILABLE, e.getReturnCode());
		}
		// codes without a class of their own give a plain EbicsException
		try {
			ReturnCode.EBICS_USER_UNKNOWN.throwException(new ReportText("who?"));
			fail();
		} catch (EbicsException e) {
			// assertSame on the class rules out every subclass, not just the specific ones tested
			// above.
			assertSame(EbicsException.class, e.getClass());
		}
	}

	@Test
	public void successCodesDoNotThrow() throws Exception {
		// A success code must not throw, even when the report text is null.
		ReturnCode.EBICS_DOWNLOAD_POSTPROCESS_DONE.throwException(null);
		AuthenticatedReturnCode.EBICS_OK.throwException();
	}

	@Test
	public void textsComeFromTheirOwnBundle() {
		// 091002 means different things in the two code sets
		assertEquals("[EBICS_INVALID_USER_OR_USER_STATE] Subscriber unknown or subscriber state inadmissible",
				ReturnCode.EBICS_INVALID_USER_OR_USER_STATE.getText(Locale.ENGLISH));
		assertEquals("[EBICS_DOWNLOAD_UNSIGNED_ONLY] Only unsigned bank-technical orders can be downloaded",
				AuthenticatedReturnCode.EBICS_DOWNLOAD_UNSIGNED_ONLY.getText(Locale.ENGLISH));
		// getReportFor wraps the code's localized text in a ReportText in the form "[name] text".
		assertEquals("[EBICS_OK] OK", ReportText.getReportFor(Locale.ENGLISH, ReturnCode.EBICS_OK).getValue());
	}
}
