package ch.dunes.rcp;

import java.util.Arrays;
import java.util.Properties;

/**
 * The CmdAuthenticator class is a simple container for credentials and custom properties.
 */
public class CmdAuthenticator {

	private String userName = null;
	private char[] password = null;
	/**
	 * Holds custom properties such as the one keyed by CIPHER_PROP; returned directly by
	 * getProperties, so callers may change it.
	 */
	private Properties props = new Properties();
	public static final String CIPHER_PROP = "Cipher";

	/**
	 * **********************
	 * Custom properties container
	 * *********************
	 */
	public String getProperty(String key) {
		return props.getProperty(key);
	}

	public void setProperty(String key, String value) {
		props.setProperty(key, value);
	}

	public Properties getProperties() {
		return props;
	}

	/**
	 * Creates a CmdAuthenticator with the specified username and password. The password is cloned by the method.
	 * 
	 * @param userName
	 *            Username
	 * @param password
	 *            Password, cloned by the method.
	 */
	public CmdAuthenticator(final String userName, final char[] password) {
		this.userName = userName;
		// Copies the caller's array so later changes to it do not affect the stored password.
		this.password = (password != null ? Arrays.copyOf(password, password.length) : null);
	}

	/**
	 * Creates a CmdAuthenticator with the specified username and password. A new char[] will be allocated to store the characters in the password.
	 * 
	 * @param userName
	 *            Username.
	 * @param password
	 *            Password.
	 */
	public CmdAuthenticator(final String userName, final String password) {
		this.userName = userName;
		if (password != null) {
			this.password = new char[password.length()];
			// Copies the characters into a new array; a null password leaves the field null.
			password.getChars(0, password.length(), this.password, 0);
		}
	}

	/**
	 * Returns the username.
	 * 
	 * @return the username.
	 */
	public String getUserName() {
		return this.userName;
	}

	/**
	 * Returns the password. A new array is allocated and returned.
	 * 
	 * @return the password.
	 */
	public char[] getPassword() {
		// Returns a copy each time so callers cannot alter the stored password.
		return (this.password != null ? Arrays.copyOf(this.password, this.password.length) : null);
	}

	/**
	 * Return the password as a String. May contain special characters.
	 * 
	 * @return password as a string.
	 */
	public String getStringPassword() {
		// A missing password is reported as an empty string, not null.
		if (this.password == null) {
			return "";
		}
		return new String(this.password);
	}

}
