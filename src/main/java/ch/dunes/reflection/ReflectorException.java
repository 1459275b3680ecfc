/*
 * Checked base exception for the reflection package; its subclasses add no state, only finer types
 * to catch.
 */
package ch.dunes.reflection;

public class ReflectorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReflectorException() {

    }

    public ReflectorException(String message) {
        super(message);
    }

    public ReflectorException(String message, Throwable reason) {
        super(message, reason);
    }

}
