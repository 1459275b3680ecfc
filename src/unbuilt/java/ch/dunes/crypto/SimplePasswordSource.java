/*
 * Returns the same char array on every call, built once from the given password; a null password
 * leaves it null.
 */
package ch.dunes.crypto;

/**
 * Implémentation simple de {@link KeyStorePasswordSource}.
 */
public class SimplePasswordSource implements KeyStorePasswordSource {
	private char[] pwd;
	
	public SimplePasswordSource(String password) {
		if (password != null)
			pwd = password.toCharArray();
	}
	
	public char[] getKeyStorePassPhrase() {
		return pwd;
	}
}
