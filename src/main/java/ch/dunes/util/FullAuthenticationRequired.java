package ch.dunes.util;

/**
 * Exception thrown if the full authentication is required to perform the operation
 */
public class FullAuthenticationRequired extends DunesServerException {
	private static final long serialVersionUID = 1L;
}
