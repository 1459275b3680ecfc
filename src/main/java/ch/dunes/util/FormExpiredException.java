package ch.dunes.util;

/**
 * Exception thrown when a form has expired.
 */
public class FormExpiredException extends DunesServerException {
	private static final long serialVersionUID = 1L;
}
