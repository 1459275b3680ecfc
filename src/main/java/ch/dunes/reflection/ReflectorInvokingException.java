/*
 * Checked subtype of ReflectorException with no extra state, so callers can catch it on its own or
 * through the base type.
 */
package ch.dunes.reflection;

public class ReflectorInvokingException extends ReflectorException {

    private static final long serialVersionUID = 1L;

    public ReflectorInvokingException() {

    }

    public ReflectorInvokingException(String message) {
        super(message);
    }

    public ReflectorInvokingException(String message, Throwable reason) {
        super(message, reason);
    }

}
