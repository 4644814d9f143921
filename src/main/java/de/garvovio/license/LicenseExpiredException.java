/*
 * Unchecked exception whose message gives the expiry date, formatted with the license class's
 * shared date format.
 */
package de.garvovio.license;

import java.util.Date;

public class LicenseExpiredException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LicenseExpiredException(Date expires) {
		super("License expired on " + UnsignedJarLicense.SDF.format(expires));
	}

}
