package ch.dunes.crypto;

import java.util.Arrays;

/**
 * SimplePasswordSource is a password holder for the keystore
 */
public class SimplePasswordSource implements KeyStorePasswordSource {
	private char[] pwd;

	/**
	 * Constructor
	 *
	 * @param password
	 *            password to use for protecting the keys in the keystore
	 */
	public SimplePasswordSource(final String password) {
		// A null password leaves the holder empty, and getKeyStorePassPhrase then returns null.
		if (password != null) {
			this.pwd = password.toCharArray();
		}
	}

	@Override
	public char[] getKeyStorePassPhrase() {
		// A copy is returned, so clearing it does not clear the stored password.
		return (this.pwd != null) ? Arrays.copyOf(this.pwd, this.pwd.length) : null;
	}
}
