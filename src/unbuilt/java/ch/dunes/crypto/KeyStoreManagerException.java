package ch.dunes.crypto;

/**
 * Exception levée par le {@link KeyStoreManager}.
 */
public class KeyStoreManagerException extends Exception {
	/**
	 * Crée une nouvelle {@link KeyStoreManagerException}. 
	 * 
	 * @param message le message d'erreur.
	 */
	public KeyStoreManagerException(String message) {
		// Message-only form, for failures that have no underlying exception.
		super(message);
	}
	
	/**
	 * Crée une nouvelle {@link KeyStoreManagerException}. 
	 * 
	 * @param message le message d'erreur.
	 * @param cause la cause de l'exception.
	 */
	public KeyStoreManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
