/*
 * Subtype of ReflectorException with no added fields, so callers can catch it on its own or
 * through the base type.
 */
package ch.dunes.reflection;

public class ReflectorParsingException extends ReflectorException {

    private static final long serialVersionUID = 1L;

    public ReflectorParsingException() {

    }

    public ReflectorParsingException(String message) {
        super(message);
    }

    public ReflectorParsingException(String message, Throwable reason) {
        super(message, reason);
    }

}
