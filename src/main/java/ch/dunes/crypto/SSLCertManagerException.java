/*
 * Passes a message, a cause or both straight to RuntimeException; being unchecked, it travels
 * through methods that declare no throws clause.
 */
package ch.dunes.crypto;

/**
 * Unchecked exception for failures while loading, generating or storing SSL certificates.
 */
public class SSLCertManagerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SSLCertManagerException(String message)
	{
		super(message);
	}

	public SSLCertManagerException(Throwable cause)
	{
		super(cause);
	}

	public SSLCertManagerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
