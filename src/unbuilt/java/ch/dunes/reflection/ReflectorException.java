package ch.dunes.reflection;

/**
 *	Generic exception throw by the class Reflector
 *	
 */
public class ReflectorException extends Exception {

	/**
	 * Base of the Reflector exceptions, so one catch handles parsing, invoking and null failures.
	 */
	public ReflectorException() {
		super();
	}

	public ReflectorException(String message) {
		super(message);
	}

	public ReflectorException(String message, Throwable reason) {
		super(message, reason);
	}

	
}
