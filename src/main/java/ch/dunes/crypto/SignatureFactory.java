package ch.dunes.crypto;

import java.security.Signature;

/**
 * SignatureFactory generate the digital signatures
 */
public interface SignatureFactory {

	/**
	 * JCA algorithm name, usable with getSignature.
	 */
	String SIGNATURE_ALGORITHM_MD5 = "MD5WithRSA";

	/**
	 * Return a signature object based on the given algorithm
	 *
	 * @param signatureAlgorithm
	 * @return Signature
	 */
	Signature getSignature(String signatureAlgorithm);
}
