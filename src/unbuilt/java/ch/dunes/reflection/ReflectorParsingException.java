/*
 * Thrown by Reflector for unparseable or inapplicable Ognl expressions and failed direct method
 * invocations.
 */
package ch.dunes.reflection;

public class ReflectorParsingException extends ReflectorException {

	public ReflectorParsingException() {
		super();
	}

	public ReflectorParsingException(String message) {
		super(message);
	}

	public ReflectorParsingException(String message, Throwable reason) {
		super(message, reason);
	}

}
