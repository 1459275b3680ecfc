package ch.dunes.util;

/**
 * Error class, thrown when the current role for the user is not sufficient to perform the current operation.
 */
public class OperationNotAllowedException extends AccessException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor of the OperationNotAllowedException.
	 */
	public OperationNotAllowedException() {
		super();
	}

	/**
	 * Constructor of the OperationNotAllowedException.
	 *
	 * @param message
	 *            the detail message.
	 */
	public OperationNotAllowedException(String message) {
		super(message);
	}
}
