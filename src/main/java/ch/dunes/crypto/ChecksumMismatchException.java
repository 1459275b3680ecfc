/*
 * Checked exception carrying only a message, declared by the checksum-aware keystore save.
 */
package ch.dunes.crypto;

public class ChecksumMismatchException extends Exception {
	private static final long serialVersionUID = 1L;
	public ChecksumMismatchException(String message)
	{
		super(message);
	}
}
