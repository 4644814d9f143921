/*
 * Each of three inputs must make the UnsignedJarLicense constructor throw NoLicenseException: a
 * null stream, a well-formed signature line that was not made with the embedded key, and a first
 * line that is not hex.
 */
package de.garvovio.license;

import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UnsignedJarLicenseTest {

	private static ByteArrayInputStream stream(String text) {
		// ISO-8859-1 maps each character to one byte, so the hex text reaches the license reader
		// unchanged.
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void refusesMissingForgedAndGarbledLicenses() {
		assertThrows(NoLicenseException.class, () -> new UnsignedJarLicense(null));
		// a well-formed signature line that was not made with the embedded key
		StringBuilder forged = new StringBuilder();
		// 128 pairs give 256 hex digits, so the line is the right shape and fails only on the
		// signature check.
		for (int i = 0; i < 128; i++) forged.append("5a");
		assertThrows(NoLicenseException.class, () -> new UnsignedJarLicense(stream(forged + "\nexpires=31.12.2099\n")));
		assertThrows(NoLicenseException.class, () -> new UnsignedJarLicense(stream("not hex at all\nexpires=31.12.2099\n")));
	}

}
