package ch.dunes.util;

/**
 * MalformedURIException
 */
public class MalformedURIException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor of the MalformedURIException.
	 */
	public MalformedURIException() {
		super();
	}

	/**
	 * Constructor of the MalformedURIException.
	 *
	 * @param message
	 *            the detail message.
	 */
	public MalformedURIException(String message) {
		super(message);
	}
}
