/*
 * Subtype of ReflectorException with no added fields, so it can be caught on its own or through
 * the base class.
 */
package ch.dunes.reflection;

public class ReflectorNullException extends ReflectorException {

    private static final long serialVersionUID = 1L;

    public ReflectorNullException() {

    }

    public ReflectorNullException(String message) {
        super(message);
    }

    public ReflectorNullException(String message, Throwable reason) {
        super(message, reason);
    }

}
