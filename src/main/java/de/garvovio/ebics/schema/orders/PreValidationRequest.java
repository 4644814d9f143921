/*
 * Collects the data digests and account authorisations of a pre-validation request. Each parsed
 * child is appended to its list, and printing writes the lists back with digests first. The
 * authenticate attribute is fixed: printing always writes true, and parsing passes the read value
 * to checkFixed.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.types.DataDigest;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class PreValidationRequest extends EbicsElement {

	private static final long				serialVersionUID	= 1L;

	private final List<DataDigest>			dataDigests			= new ArrayList<DataDigest>();
	private List<PreValidationAccountAuth>	accountAuthorisation= new ArrayList<PreValidationAccountAuth>();

	public List<DataDigest> getDataDigests() {
		return this.dataDigests;
	}

	/**
	 * Returns the first digest whose signature version equals version, or null if there is none.
	 * If several digests share a version, the later ones cannot be reached through this method.
	 */
	public DataDigest getDataDigest(SignatureVersion version) {
		for (DataDigest d : this.dataDigests) {
			if (d.getSignatureVersion().equals(version)) {
				return d;
			}
		}
		return null;
	}

	public List<PreValidationAccountAuth> getAccountAuthorisation() {
		return this.accountAuthorisation;
	}

	@Override
	protected void addAttributes(EbicsPrintStream ps) {
		ps.addAttribute("authenticate", "true");
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		attributes.checkFixed("authenticate", "true");
	}

	@Override
	public void printValue(EbicsPrintStream ps) {
		ps.printOut("DataDigest", this.dataDigests);
		ps.printOut("AccountAuthorisation", this.accountAuthorisation);
	}

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
			// && binds tighter than ||. For namespaces other than H002, allowOrIsChild(0) is tried
			// first. For H002 only allowChild(0) is asked, and it is also the fallback when the
			// first test fails.
			if ("DataDigest".equals(localName) && (!uri.equals(ProtocolVersion.H002.getNamespace()) && parser.allowOrIsChild(0) || parser.allowChild(0))) {
				DataDigest toReturn = new DataDigest();
				this.dataDigests.add(toReturn);
				return toReturn;
			}
			// Every accepted AccountAuthorisation becomes a new PreValidationAccountAuth appended
			// to the list.
			if ("AccountAuthorisation".equals(localName) && parser.allowOrIsChild(1)) {
				PreValidationAccountAuth toReturn = new PreValidationAccountAuth();
				this.accountAuthorisation.add(toReturn);
				return toReturn;
			}
		}
		return null;
	}
}
