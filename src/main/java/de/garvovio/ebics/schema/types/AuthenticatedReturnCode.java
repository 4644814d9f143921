/*
 * Defines the authenticated EBICS return codes as shared constants, each of which registers its
 * six-digit value and symbolic name in two static maps while the class initializes. Parsed
 * instances get their value from the element text, which must be exactly six digits. They then
 * find their name and localized text through the same maps by value, so a parsed "091301" reports
 * the same name as the constant. throwException either returns normally or throws, depending on
 * the code. Output always carries authenticate="true", and parsing checks that fixed attribute.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.response.AuthorisationFailedException;
import de.garvovio.ebics.schema.response.DuplicateSignatureException;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.response.InvalidOrderDataFormatException;
import de.garvovio.ebics.schema.response.InvalidSignerStateException;
import de.garvovio.ebics.schema.response.KeymgmtDuplicateKeyException;
import de.garvovio.ebics.schema.response.NoDownloadDataAvailableException;
import de.garvovio.ebics.schema.response.SignatureVerificationFailedException;
import de.garvovio.ebics.schema.response.SignerUnknownException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.xml.sax.SAXException;

public class AuthenticatedReturnCode extends ReturnCode {

	private static final long serialVersionUID = 1L;
	/**
	 * Maps each registered code value to its symbolic name; getSymbolicName and getText read it,
	 * and a value that was never registered yields null here. Both maps are declared above the
	 * constants because static fields initialize in source order: declared below them, the maps
	 * would still be null when the first constant's constructor runs.
	 */
	private static final HashMap<String, String> SYMBOLIC_NAMES = new HashMap<String, String>();
	/**
	 * Maps each code value to the constant registered for it; only the private constructor fills
	 * it, so parsed instances never appear here.
	 */
	private static final HashMap<String, AuthenticatedReturnCode> INSTANCES = new HashMap<String, AuthenticatedReturnCode>();

	/**
	 * Each constant passes its code and symbolic name to the registering constructor; reusing a
	 * value with a different name makes class initialization fail.
	 */
	public static final AuthenticatedReturnCode EBICS_OK = new AuthenticatedReturnCode("000000", "EBICS_OK");
	public static final AuthenticatedReturnCode EBICS_NO_ONLINE_CHECKS = new AuthenticatedReturnCode("011301", "EBICS_NO_ONLINE_CHECKS");
	public static final AuthenticatedReturnCode EBICS_DOWNLOAD_SIGNED_ONLY = new AuthenticatedReturnCode("091001", "EBICS_DOWNLOAD_SIGNED_ONLY");
	public static final AuthenticatedReturnCode EBICS_DOWNLOAD_UNSIGNED_ONLY = new AuthenticatedReturnCode("091002", "EBICS_DOWNLOAD_UNSIGNED_ONLY");
	public static final AuthenticatedReturnCode EBICS_AUTHORISATION_ORDER_TYPE_FAILED = new AuthenticatedReturnCode("090003", "EBICS_AUTHORISATION_ORDER_TYPE_FAILED");
	public static final AuthenticatedReturnCode EBICS_INVALID_ORDER_DATA_FORMAT = new AuthenticatedReturnCode("090004", "EBICS_INVALID_ORDER_DATA_FORMAT");
	public static final AuthenticatedReturnCode EBICS_NO_DOWNLOAD_DATA_AVAILABLE = new AuthenticatedReturnCode("090005", "EBICS_NO_DOWNLOAD_DATA_AVAILABLE");
	public static final AuthenticatedReturnCode EBICS_UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE = new AuthenticatedReturnCode("090006", "EBICS_UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE");
	public static final AuthenticatedReturnCode EBICS_RECOVERY_NOT_SUPPORTED = new AuthenticatedReturnCode("091105", "EBICS_RECOVERY_NOT_SUPPORTED");
	public static final AuthenticatedReturnCode EBICS_INVALID_SIGNATURE_FILE_FORMAT = new AuthenticatedReturnCode("091111", "EBICS_INVALID_SIGNATURE_FILE_FORMAT");
	public static final AuthenticatedReturnCode EBICS_ORDERID_UNKNOWN = new AuthenticatedReturnCode("091114", "EBICS_ORDERID_UNKNOWN");
	public static final AuthenticatedReturnCode EBICS_ORDERID_ALREADY_EXISTS = new AuthenticatedReturnCode("091115", "EBICS_ORDERID_ALREADY_EXISTS");
	public static final AuthenticatedReturnCode EBICS_PROCESSING_ERROR = new AuthenticatedReturnCode("091116", "EBICS_PROCESSING_ERROR");
	public static final AuthenticatedReturnCode EBICS_KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE = new AuthenticatedReturnCode("091201", "EBICS_KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE");
	public static final AuthenticatedReturnCode EBICS_KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION = new AuthenticatedReturnCode("091202", "EBICS_KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION");
	public static final AuthenticatedReturnCode EBICS_KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION = new AuthenticatedReturnCode("091203", "EBICS_KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION");
	public static final AuthenticatedReturnCode EBICS_KEYMGMT_KEYLENGTH_ERROR_SIGNATURE = new AuthenticatedReturnCode("091204", "EBICS_KEYMGMT_KEYLENGTH_ERROR_SIGNATURE");
	public static final AuthenticatedReturnCode EBICS_KEYMGMT_KEYLENGTH_ERROR_AUTHENTICATION = new AuthenticatedReturnCode("091205", "EBICS_KEYMGMT_KEYLENGTH_ERROR_AUTHENTICATION");
	public static final AuthenticatedReturnCode EBICS_KEYMGMT_KEYLENGTH_ERROR_ENCRYPTION = new AuthenticatedReturnCode("091206", "EBICS_KEYMGMT_KEYLENGTH_ERROR_ENCRYPTION");
	public static final AuthenticatedReturnCode EBICS_KEYMGMT_NO_X509_SUPPORT = new AuthenticatedReturnCode("091207", "EBICS_KEYMGMT_NO_X509_SUPPORT");
	public static final AuthenticatedReturnCode EBICS_X509_CERTIFICATE_EXPIRED = new AuthenticatedReturnCode("091208", "EBICS_X509_CERTIFICATE_EXPIRED");
	public static final AuthenticatedReturnCode EBICS_X509_CERTIFICATE_NOT_VALID_YET = new AuthenticatedReturnCode("091209", "EBICS_X509_CERTIFICATE_NOT_VALID_YET");
	public static final AuthenticatedReturnCode EBICS_X509_WRONG_KEY_USAGE = new AuthenticatedReturnCode("091210", "EBICS_X509_WRONG_KEY_USAGE");
	public static final AuthenticatedReturnCode EBICS_X509_WRONG_ALGORITHM = new AuthenticatedReturnCode("091211", "EBICS_X509_WRONG_ALGORITHM");
	public static final AuthenticatedReturnCode EBICS_X509_INVALID_THUMBPRINT = new AuthenticatedReturnCode("091212", "EBICS_X509_INVALID_THUMBPRINT");
	public static final AuthenticatedReturnCode EBICS_X509_CTL_INVALID = new AuthenticatedReturnCode("091213", "EBICS_X509_CTL_INVALID");
	public static final AuthenticatedReturnCode EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY = new AuthenticatedReturnCode("091214", "EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY");
	public static final AuthenticatedReturnCode EBICS_X509_INVALID_POLICY = new AuthenticatedReturnCode("091215", "EBICS_X509_INVALID_POLICY");
	public static final AuthenticatedReturnCode EBICS_X509_INVALID_BASIC_CONSTRAINTS = new AuthenticatedReturnCode("091216", "EBICS_X509_INVALID_BASIC_CONSTRAINTS");
	public static final AuthenticatedReturnCode EBICS_ONLY_X509_SUPPORT = new AuthenticatedReturnCode("091217", "EBICS_ONLY_X509_SUPPORT");
	public static final AuthenticatedReturnCode EBICS_KEYMGMT_DUPLICATE_KEY = new AuthenticatedReturnCode("091218", "EBICS_KEYMGMT_DUPLICATE_KEY");
	public static final AuthenticatedReturnCode EBICS_CERTIFICATES_VALIDATION_ERROR = new AuthenticatedReturnCode("091219", "EBICS_CERTIFICATES_VALIDATION_ERROR");
	public static final AuthenticatedReturnCode EBICS_SIGNATURE_VERIFICATION_FAILED = new AuthenticatedReturnCode("091301", "EBICS_SIGNATURE_VERIFICATION_FAILED");
	public static final AuthenticatedReturnCode EBICS_ACCOUNT_AUTHORISATION_FAILED = new AuthenticatedReturnCode("091302", "EBICS_ACCOUNT_AUTHORISATION_FAILED");
	public static final AuthenticatedReturnCode EBICS_AMOUNT_CHECK_FAILED = new AuthenticatedReturnCode("091303", "EBICS_AMOUNT_CHECK_FAILED");
	public static final AuthenticatedReturnCode EBICS_SIGNER_UNKNOWN = new AuthenticatedReturnCode("091304", "EBICS_SIGNER_UNKNOWN");
	public static final AuthenticatedReturnCode EBICS_INVALID_SIGNER_STATE = new AuthenticatedReturnCode("091305", "EBICS_INVALID_SIGNER_STATE");
	public static final AuthenticatedReturnCode EBICS_DUPLICATE_SIGNATURE = new AuthenticatedReturnCode("091306", "EBICS_DUPLICATE_SIGNATURE");

	/**
	 * Used for parsing: the instance is not registered in either map and gets its value in
	 * endElement.
	 */
	public AuthenticatedReturnCode() {
		super();
	}

	private AuthenticatedReturnCode(String value, String key) {
		super(value);
		// put returns the name previously stored for this value, which is how a duplicate value is
		// detected. Both maps are already updated before the check, and since this runs during
		// static initialization the RuntimeException surfaces as ExceptionInInitializerError.
		// Repeating a value with the same name is allowed and only replaces the INSTANCES entry.
		final String previousKey = SYMBOLIC_NAMES.put(value, key);
		INSTANCES.put(value, this);
		if (previousKey != null && !previousKey.equals(key)) {
			throw new RuntimeException("Different key='" + key + "' added for value='" + value + "'");
		}
	}

	public void throwException() throws EbicsException {
		// The prefix test runs first, so any code beginning with 00, 01 or 03 returns normally,
		// whatever the constants below say; for example EBICS_NO_ONLINE_CHECKS, 011301, produces
		// no exception.
		if ((value.startsWith("00")) || (value.startsWith("01")) || (value.startsWith("03"))) {
			// just do nothing, everything ok
		} else if (equals(EBICS_SIGNATURE_VERIFICATION_FAILED)) {
			throw new SignatureVerificationFailedException();
		} else if (equals(EBICS_AUTHORISATION_ORDER_TYPE_FAILED)) {
			throw new AuthorisationFailedException();
		} else if (equals(EBICS_NO_DOWNLOAD_DATA_AVAILABLE)) {
			throw new NoDownloadDataAvailableException();
		} else if (equals(EBICS_SIGNER_UNKNOWN)) {
			throw new SignerUnknownException();
		} else if (equals(EBICS_DUPLICATE_SIGNATURE)) {
			throw new DuplicateSignatureException();
		} else if (equals(EBICS_INVALID_SIGNER_STATE)) {
			throw new InvalidSignerStateException();
		} else if (equals(EBICS_INVALID_ORDER_DATA_FORMAT)) {
			throw new InvalidOrderDataFormatException();
		} else if (equals(EBICS_KEYMGMT_DUPLICATE_KEY)) {
			throw new KeymgmtDuplicateKeyException();
		} else {
			// Any other code, such as EBICS_PROCESSING_ERROR 091116, becomes a generic
			// EbicsException carrying this code, with the symbolic name as report text; for a
			// six-digit value missing from the table that text is null.
			final EbicsException toThrow = new EbicsException(this);
			toThrow.setReportText(getSymbolicName());
			throw toThrow;
		}
	}

	@Override
	public String getSymbolicName() {
		return SYMBOLIC_NAMES.get(value);
	}

	@Override
	public void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("authenticate", "true");
	}

	@Override
	public void setAttributes(EbicsAttributes attributes) throws SAXException {
		attributes.checkFixed("authenticate", "true");
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// The condensed text is stored before validation, so after a failure value still holds the
		// rejected string.
		value = ((SimpleStringElement.StringParser) parser).getCondensed();
		if (value.length() == 6) {
			int i;
			// The empty loop advances i past leading digits and stops at the first non-digit. i
			// reaches 6 only if all six characters are digits, so "09100A" stops at 5 and is
			// rejected, as is any string of another length. Character.isDigit also accepts
			// non-ASCII Unicode digits.
			for (i = 0; i < 6 && Character.isDigit(value.charAt(i)); i++)
				;
			if (i == 6)
				return;
		}
		throw new SAXException("ReturnCode must be 6 digits");
	}

	@Override
	public String getText(Locale l) {
		// The bundle is chosen by the given locale and keyed by the six-digit code value.
		final ResourceBundle bundle = ResourceBundle.getBundle("de.garvovio.ebics.schema.types.AuthenticatedReportText", l);
		try {
			return bundle.getString(getValue());
		} catch (MissingResourceException mr) {
			// A code without a text in the bundle falls back to its symbolic name and value, e.g.
			// "[EBICS_OK] 000000".
			return "[" + getSymbolicName() + "] " + getValue();
		}
	}

	public static Collection<AuthenticatedReturnCode> getAuthenticatedInstances() {
		// Returns the HashMap's live values view of the registered constants, so iteration order
		// is not defined and no parsed instance is included.
		return INSTANCES.values();
	}
}
