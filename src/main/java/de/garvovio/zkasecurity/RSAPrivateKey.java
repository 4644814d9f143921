package de.garvovio.zkasecurity;

import java.io.Serializable;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

/**
 * A user's RSA key pair as the security handlers and the key classes use it.
 */
public class RSAPrivateKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final RSAPublicKey publicKey;
	private final java.security.interfaces.RSAPrivateKey privateKey;

	public RSAPrivateKey(KeyPair keys) {
		publicKey = (RSAPublicKey) keys.getPublic();
		privateKey = (java.security.interfaces.RSAPrivateKey) keys.getPrivate();
	}

	public RSAPublicKey getPublicKey() {
		return publicKey;
	}

	public java.security.interfaces.RSAPrivateKey getPrivateKey() {
		return privateKey;
	}
}
