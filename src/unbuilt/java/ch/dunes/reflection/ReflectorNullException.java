package ch.dunes.reflection;

/**
 *	Exception throw when the Reflector meets a null somewhere in the middle of a path.
 *
 */
public class ReflectorNullException extends ReflectorException {

	/**
	 * Also used for plain NullPointerExceptions met while evaluating an expression.
	 */
	public ReflectorNullException() {
		super();
	}

	public ReflectorNullException(String message) {
		super(message);
	}

	public ReflectorNullException(String message, Throwable reason) {
		super(message, reason);
	}

}
