/*
 * A checked exception that keeps both a message and the underlying cause of a failed install.
 */
package ch.dunes.vso.db;

/**
 * Checked exception for a database schema that cannot be installed.
 */
public class DatabaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
