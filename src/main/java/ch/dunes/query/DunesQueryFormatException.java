/*
 * Checked exception whose four constructors pass message and cause unchanged to Exception, so
 * callers must catch or declare it.
 */
package ch.dunes.query;

public class DunesQueryFormatException extends Exception {
    private final static long serialVersionUID = 1;

    public DunesQueryFormatException() {
        super();
    }

    public DunesQueryFormatException(String s) {
        super(s);
    }

    public DunesQueryFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public DunesQueryFormatException(Throwable cause) {
        super(cause);
    }
}
