/*
 * Checked exception for keystore manager failures, with message, cause and combined constructors.
 */
package ch.dunes.crypto;

public class KeyStoreManagerException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public KeyStoreManagerException()
	{
		super();
	}
	
	public KeyStoreManagerException(String message)
	{
		super(message);
	}
	
	public KeyStoreManagerException(Exception e)
	{
		super(e);
	}
	
	public KeyStoreManagerException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
