/*
 * Models a protocol-parameter element: a Version plus five optional flags, Recovery,
 * PreValidation, X509Data, ClientDataDownload and DownloadableOrderData. Each flag is an
 * OptSupport, an empty element whose meaning lies in its supported attribute; X509Data uses the
 * X509Support subclass, which adds a persistent attribute. The boolean setters store the shared
 * SUPPORTED or NOT_SUPPORTED instances, the getters treat a missing flag as unsupported, and
 * printValue writes a flag only when it is supported. As a result, a flag that is absent and a
 * flag set to false produce the same output.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.EmptyElement;

import org.xml.sax.SAXException;

public class HPDProtocolParams extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * Required for printing and not null-checked; the no-argument constructor leaves it null until
	 * Version is parsed.
	 */
	private HPDVersion version;
	private OptSupport recovery;
	private OptSupport preValidation;
	private OptSupport clientDataDownload;
	private OptSupport downloadableOrderData;
	private X509Support x509Data;

	public HPDProtocolParams() {
    }

	public HPDProtocolParams(HPDVersion version) {
        this.version = version;
    }

	public HPDVersion getVersion() {
        return version;
    }

	@Override
    public void printValue(EbicsPrintStream ps) {
        this.version.printOut("Version", ps);
        if (isRecovery())
            this.recovery.printOut("Recovery", ps);
        if (isPreValidation())
            this.preValidation.printOut("PreValidation", ps);
        // X509Data is written between PreValidation and ClientDataDownload, matching its index 3
        // in createChild.
        if (is(this.x509Data)) {
            this.x509Data.printOut("X509Data", ps);
        }
        if (isClientDataDownload())
            this.clientDataDownload.printOut("ClientDataDownload", ps);
        if (isDownloadableOrderData())
            this.downloadableOrderData.printOut("DownloadableOrderData", ps);
    }

	public boolean isRecovery() {
        return is(this.recovery);
    }

	/**
	 * For example, setRecovery(false) stores NOT_SUPPORTED, isRecovery then returns false, and
	 * printValue leaves Recovery out.
	 */
	public void setRecovery(boolean b) {
        this.recovery = OptSupport.getInstance(b);
    }

	public boolean isPreValidation() {
        return is(this.preValidation);
    }

	public void setPreValidation(boolean b) {
        this.preValidation = OptSupport.getInstance(b);
    }

	public X509Support getX509Data() {
        return x509Data;
    }

	/**
	 * The given X509Support is stored as is, including null; printValue writes it only when its
	 * own supported flag is true.
	 */
	public void setX509Data(X509Support data) {
        this.x509Data = data;
    }

	public boolean isClientDataDownload() {
        return is(this.clientDataDownload);
    }

	public void setClientDataDownload(boolean b) {
        this.clientDataDownload = OptSupport.getInstance(b);
    }

	public boolean isDownloadableOrderData() {
        return is(this.downloadableOrderData);
    }

	public void setDownloadableOrderData(boolean b) {
        this.downloadableOrderData = OptSupport.getInstance(b);
    }

	/**
	 * A null flag counts as unsupported, so the getters never fail on flags that were never set or
	 * parsed.
	 */
	private static boolean is(OptSupport os) {
        return os != null ? os.isSupported() : false;
    }

	@Override
	protected EbicsElement createChild(ElementParser parser, String uri,
			String localName, String qName) throws SAXException {
		if (parser.isParentUri(uri)) {
			// Indices 0 to 5 follow the order used in printValue. Version and Recovery use the
			// single-argument allowChild, while the other four flags pass 0 as an extra first
			// argument.
			if (localName.equals("Version") && parser.allowChild(0)) {
				return this.version = new HPDVersion();
			}
			if (localName.equals("Recovery") && parser.allowChild(1)) {
				return this.recovery = new OptSupport();
			}
			if (localName.equals("PreValidation")
					&& parser.allowChild(0, 2)) {
				return this.preValidation = new OptSupport();
			}
			if (localName.equals("X509Data")
					&& parser.allowChild(0, 3)) {
				return this.x509Data = new X509Support();
			}
			if (localName.equals("ClientDataDownload")
					&& parser.allowChild(0, 4)) {
				return this.clientDataDownload = new OptSupport();
			}
			if (localName.equals("DownloadableOrderData")
					&& parser.allowChild(0, 5)) {
				return this.downloadableOrderData = new OptSupport();
			}
		}
			return null;
	}

	@Override
	protected void endElement(ElementParser parser) throws SAXException {
		// 0 is the index of Version, the only child that printValue always writes.
		parser.checkLastMandatory(0);
	}

	/**
	 * An empty element whose single piece of information is the supported attribute; the two
	 * constants let setters share instances instead of creating new ones.
	 */
	public static class OptSupport extends EmptyElement {

		private static final long serialVersionUID = 1L;
		protected boolean supported;
		public static final OptSupport SUPPORTED = new OptSupport(true);
		public static final OptSupport NOT_SUPPORTED = new OptSupport(false);

		/**
		 * Package-private and used by the parser, so parsed flags are fresh instances, not the
		 * shared constants.
		 */
		OptSupport() {
        }


		protected OptSupport(boolean supported) {
            this.supported = supported;
        }

		public static OptSupport getInstance(boolean supported) {
            return supported ? SUPPORTED : NOT_SUPPORTED;
        }

		public boolean isSupported() {
            return supported;
        }

		@Override
        public void addAttributes(EbicsPrintStream ps) {
            ps.addAttribute("supported", Boolean.toString(supported), !supported);
        }

		@Override
        protected void setAttributes(EbicsAttributes attributes) throws SAXException {
            // true is passed as the fallback, so an element without a supported attribute reads as
            // supported.
            this.supported = attributes.getBoolean("supported", true);
        }

		/**
		 * Deserialization maps an OptSupport back to the matching shared constant, which keeps the
		 * identity with SUPPORTED or NOT_SUPPORTED. Because the method is private, it does not
		 * apply to X509Support, whose instances keep their own state including persistent.
		 */
		private Object readResolve() {
            return supported ? SUPPORTED : NOT_SUPPORTED;
        }
	}

	/**
	 * A separate instance per use because it carries the persistent flag. It starts as supported
	 * and not persistent, and setSupported changes only this instance, never the shared OptSupport
	 * constants.
	 */
	public static class X509Support extends OptSupport {

		private static final long serialVersionUID = 1L;

		private boolean persistent = false;

		public X509Support() {
            super(true);
        }

		public boolean isPersistent() {
			return persistent;
		}

		public void setSupported(boolean b) {
			this.supported = b;
		}

		public void setPersistent(boolean persistent) {
			this.persistent = persistent;
		}

		@Override
        public void addAttributes(EbicsPrintStream ps) {
            super.addAttributes(ps);
            // Written after the supported attribute that super.addAttributes adds.
            ps.addAttribute("persistent",
                Boolean.toString(persistent),
                persistent);
        }

		@Override
        protected void setAttributes(EbicsAttributes attributes) throws SAXException {
            super.setAttributes(attributes);
            // supported is read first through the superclass with fallback true, then persistent
            // with fallback false.
            this.persistent = attributes.getBoolean("persistent", false);
        }
	}
}
