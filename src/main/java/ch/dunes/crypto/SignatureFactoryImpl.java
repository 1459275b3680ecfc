/*
 * Hands out Signature objects already set up for signing with the one private key given at
 * construction, so callers only need update and sign.
 */
package ch.dunes.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Objects;

/**
 * Standard implementation of the signature factory
 */
public class SignatureFactoryImpl implements SignatureFactory {
	private PrivateKey key;

	/**
	 * Constructor
	 *
	 * @param key
	 *            the private key
	 */
	public SignatureFactoryImpl(final PrivateKey key) {
	    Objects.requireNonNull(key, "Private key must be provided.");
		this.key = key;
	}

	@Override
	public Signature getSignature(final String signatureAlgorithm) {
		try {
			// Each call creates a new instance, so signatures in progress share no state; an
			// unknown algorithm or unusable key becomes a RuntimeException.
			final Signature signature = Signature.getInstance(signatureAlgorithm);
			signature.initSign(this.key);
			return signature;

		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new RuntimeException("Cannot create signature instance.", e);
		}
	}
}
