/*
 * Wraps a java.security.KeyFactory and exposes only public-key generation from a KeySpec; the
 * constructor is package-private, so only this package creates instances.
 */
package de.garvovio.zkasecurity;

import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * RSA key factory handed out by {@link DirectSecurity#getRSAKeyFactory()}.
 */
public class KeyFactory {

	private final java.security.KeyFactory factory;

	KeyFactory(java.security.KeyFactory factory) {
		this.factory = factory;
	}

	public PublicKey generatePublic(KeySpec spec) throws InvalidKeySpecException {
		return factory.generatePublic(spec);
	}
}
