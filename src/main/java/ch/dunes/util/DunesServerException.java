package ch.dunes.util;

/**
 * Base class for server exceptions.
 */
public class DunesServerException extends Exception {

	/**
	 * Format template with a single %s placeholder, meant to be filled with the conflicting run
	 * id.
	 */
	public static final String WORKFLOW_RUN_WITH_ID_S_ALREADY_EXISTS = "Workflow run with id: %s already exists!";

	/**
	 * Every constructor that takes no error code leaves the code at this value.
	 */
	public static final int ERROR_UNKNOWN = -1;
	public static final int ERROR_NOT_SERVER_EDITION = 10;
	public static final int ERROR_OPERATION_NOT_ALLOWED = 20;
	public static final int ERROR_ID_CONFLICT = 30;

	private static final long serialVersionUID = 3L;
	/**
	 * Only the two constructors that take an int change this; all others keep ERROR_UNKNOWN.
	 */
	private int m_errorCode = ERROR_UNKNOWN;

	/**
	 * Constructor of the DunesServerException.
	 */
	public DunesServerException() {
		super();
	}

	/**
	 * Constructor of the DunesServerException.
	 *
	 * @param message
	 *            the detail message.
	 */
	public DunesServerException(String message) {
		super(message);
	}

	/**
	 * Constructor specifying error code and default message for this exception.
	 * Application can optionally provide different message.
	 * 
	 * @param errorCode
	 * @param message
	 */
	public DunesServerException(int errorCode, String message) {
		super(message);
		m_errorCode = errorCode;
	}

	/**
	 * Constructor of the DunesServerException.
	 *
	 * @param message
	 *            the detail message.
	 * @param cause
	 *            the cause.
	 */
	public DunesServerException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor of the DunesServerException.
	 *
	 * @param errorCode
	 *            the error code.
	 * @param message
	 *            the detail message.
	 * @param cause
	 *            the cause.
	 */
	public DunesServerException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		m_errorCode = errorCode;
	}

	/**
	 * Constructor of the DunesServerException.
	 *
	 * @param cause
	 *            the cause.
	 */
	public DunesServerException(Throwable cause) {
		super(cause);
	}

	/**
	 * Returns an errorCode for this exception.
	 * 
	 * @return error code as an integer that is one of the DunesServerException
	 *         constants.
	 */
	public int getErrorCode() {
		// Returns ERROR_UNKNOWN unless the exception was built with an explicit error code.
		return m_errorCode;
	}
}
