package de.garvovio.ebics.schema.h000;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * EBICS response for supported protocol versions.
 */
public class EbicsHEVResponse extends EbicsRootElement {
	private static final long serialVersionUID = 1L;

	/**
	 * Child index 0; VersionNumber at index 1 may repeat.
	 */
	private SystemReturnCode systemReturnCode; // 0
	private List<VersionNumber> versionNumbers; // 1+

	public EbicsHEVResponse() {
		versionNumbers = new ArrayList<VersionNumber>();
	}

	/**
	 * Stores the list as given; later changes by the caller show up in the version checks.
	 */
	public EbicsHEVResponse(SystemReturnCode systemReturnCode, List<VersionNumber> versionNumbers) {
		this.systemReturnCode = systemReturnCode;
		this.versionNumbers = versionNumbers;
	}

	@Override
	public void addNamespaceDecls(EbicsPrintStream ps) {
		ps.addNamespaceDecl("", EbicsHEVRequest.NS);
		ps.addNamespaceDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	@Override
	public String name() {
		return "ebicsHEVResponse";
	}

	/**
	 * Returns the system-level return code.
	 *
	 * @return the return code
	 */
	public SystemReturnCode getSystemReturnCode() {
		return systemReturnCode;
	}

	/**
	 * Returns the list of supported version numbers.
	 *
	 * @return the version numbers
	 */
	public List<VersionNumber> getVersionNumbers() {
		return versionNumbers;
	}

	/**
	 * Checks if the host supports H003 protocol.
	 *
	 * @return whether H003 is supported
	 */
	public boolean canH003() {
		for (VersionNumber vn : versionNumbers) {
			if (vn.getProtocolVersion().equals("H003"))
				return true;
		}
		return false;
	}

	/**
	 * Checks if the host supports the provided protocol version.
	 *
	 * @param pv the protocol version
	 * @return whether the host supports the provided protocol version
	 */
	public boolean can(ProtocolVersion pv) {
		// pv must not be null. The first listed entry with an equal string wins.
		String pvs = pv.getValue();
		for (VersionNumber vn : versionNumbers) {
			if (vn.getProtocolVersion().equals(pvs))
				return true;
		}
		return false;
	}

	/**
	 * Returns the maximum protocol version the host supports.
	 *
	 * @return the maximum protocol version
	 */
	public ProtocolVersion getMaxVersion() {
		// H002 is the floor: a host listing only H002 or lower still yields H002. Plain string
		// comparison works because protocol versions always match H plus three digits, e.g. "H004"
		// beats "H003".
		String toReturn = "H002";
		for (VersionNumber vn : versionNumbers) {
			if (vn.getProtocolVersion().compareTo(toReturn) > 0) {
				toReturn = vn.getProtocolVersion();
			}
		}
		return ProtocolVersion.getInstance(toReturn);
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("xsi:schemaLocation", EbicsHEVRequest.SCHEMA_LOCATION);
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		systemReturnCode.printOut("SystemReturnCode", ps);
		ps.printOut("VersionNumber", versionNumbers);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String name) throws SAXException {
		if (EbicsHEVRequest.NS.equals(uri)) {
			if (localName.equals("SystemReturnCode") && parser.allowChild(0)) {
				return systemReturnCode = new SystemReturnCode();
			} else if (localName.equals("VersionNumber") && (parser.getCurrentChild() == 1 || parser.allowChild(1))) {
				VersionNumber vn = new VersionNumber();
				versionNumbers.add(vn);
				return vn;
			}
		}
		return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		parser.checkLastMandatory(0);
	}

	/**
	 * An element that provides supported protocol version and its version.
	 */
	public static class VersionNumber extends SimpleStringElement {
		private static final long serialVersionUID = 1L;

		/**
		 * Two digits, a dot, two digits, e.g. "02.50"; checked on the condensed text.
		 */
		private static final Pattern VERSION_NUMBER_PATTERN = Pattern.compile("[0-9]{2}[.][0-9]{2}");
		private static final Pattern PROTOCOL_VERSION_PATTERN = Pattern.compile("H\\d{3}");

		private String protocolVersion;

		/**
		 * Fields stay unset until the parser calls setAttributes and endElement.
		 */
		VersionNumber() {
			// used for parser only
		}

		public VersionNumber(String version, String protocolVersion) {
			super(version);
			this.protocolVersion = protocolVersion;
		}

		/**
		 * Retrieves the protocol version.
		 *
		 * @return the protocol version
		 */
		public String getProtocolVersion() {
			return protocolVersion;
		}

		@Override
		public void addAttributes(EbicsPrintStream ps) {
			ps.addAttribute("ProtocolVersion", protocolVersion);
		}

		@Override
		protected void endElement(ElementParser parser) throws SAXException {
			value = ((SimpleStringElement.Parser) parser).getCondensed();
			parser.checkPattern(value, VERSION_NUMBER_PATTERN);
		}

		@Override
		protected void setAttributes(EbicsAttributes attributes) throws SAXException {
			// The attribute is mandatory and must match H plus three digits, so "H004" passes and
			// "h004" or "H04" throws.
			protocolVersion = attributes.getMandatoryValue("ProtocolVersion");
			if (!PROTOCOL_VERSION_PATTERN.matcher(protocolVersion).matches())
				throw new SAXException("Illegal protocol version: " + protocolVersion);
		}
	}
}
