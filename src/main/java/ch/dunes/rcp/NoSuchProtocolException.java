package ch.dunes.rcp;

/**
 * NoSuchProtocolException The NoSuchProtocolException will be thrown when the
 * requested protocol does not match or is not currently supported.
 * 
 * 
 */

public class NoSuchProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * @param message
	 *            detailed error message for debugging
	 * @param cause
	 *            underlying error
	 */
	public NoSuchProtocolException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * 
	 * @param message
	 *            detailed error message for debugging
	 */
	public NoSuchProtocolException(final String message) {
		super(message);
	}

}
