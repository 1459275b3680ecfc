/*
 * Thrown by Reflector when Ognl reports a missing property or a failed method call.
 */
package ch.dunes.reflection;

public class ReflectorInvokingException extends ReflectorException {

	public ReflectorInvokingException() {
		super();
	}

	public ReflectorInvokingException(String message) {
		super(message);
	}

	public ReflectorInvokingException(String message, Throwable reason) {
		super(message, reason);
	}

}
