package de.garvovio.zkasecurity;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;

/**
 * A004 public signature key of a user, as sent with INI and PUB when no certificates go with it.
 * <p>
 * {@link #getINI()} gives a fixed-length record of 768 ASCII characters (positions from 1):
 * <pre>
 *   1    4  bit length of the exponent, decimal, zero-padded
 *   5  256  exponent, hex (upper case), right-aligned, zero-padded
 * 261    4  bit length of the modulus, decimal, zero-padded
 * 265  256  modulus, hex (upper case), right-aligned, zero-padded
 * 521  236  blanks
 * 757    8  user ID, left-aligned, blank-padded (cut after 8 characters)
 * 765    4  "A004"
 * </pre>
 */
public class A004PublicKey {

	private final String userId;
	private final RSAPublicKey key;

	public A004PublicKey(String userId, RSAPublicKey key) {
		this.userId = userId;
		this.key = key;
	}

	public byte[] getINI() {
		StringBuilder sb = new StringBuilder(768);
		append(sb, key.getPublicExponent());
		append(sb, key.getModulus());
		sb.append(String.format("%236s%-8.8sA004", "", userId));
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	private static void append(StringBuilder sb, BigInteger value) {
		String hex = value.toString(16).toUpperCase();
		sb.append(String.format("%04d", value.bitLength()));
		for (int i = hex.length(); i < 256; i++)
			sb.append('0');
		sb.append(hex);
	}
}
