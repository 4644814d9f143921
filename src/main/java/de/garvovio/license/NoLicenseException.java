package de.garvovio.license;

/**
 * No valid license: none was found, or its signature did not verify.
 */
public class NoLicenseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoLicenseException() {
		super("No valid license");
	}

}
