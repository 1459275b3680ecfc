package ch.dunes.rcp;

import java.util.Properties;

public class CmdAuthenticator {
    private String userName = null;

    private char[] password = null;

    private Properties props = new Properties();
    
    public final static String CIPHER_PROP = "Cipher"; 
    
    /**
     * Returns a property
     * @param key The property name
     * @return The property value [ <code>String</code> ]
     */
    public String getProperty(String key)
    {
        return props.getProperty(key);
    }

    /**
     * Sets a property
     * @param key The property name
     * @param value The property value
     */
    public void setProperty(String key, String value)
    {
        props.setProperty(key, value);
    }

    /**
     * Returns the properties of the authenticator
     * @return The properties [ <code>java.util.Properties</code> ]
     */
    public Properties getProperties() {
      return props;
    }

    public CmdAuthenticator(String userName, char[] password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * The characters are copied into a new array, so the caller's String and this array are
     * separate. A null password stays null.
     */
    public CmdAuthenticator(String userName, String password) {
        this.userName = userName;
        if (password != null) {
            this.password = new char[password.length()];
            password.getChars(0, password.length(), this.password, 0);
        }
    }

    public String getUserName() {
        return userName;
    }

    public char[] getPassword() {
        // This returns the internal array itself, so changes made by the caller show here too.
        return password;
    }

    public String getStringPassword() {
        if (password == null) {
            // A missing password reads as an empty string here, but getPassword still returns
            // null.
            return "";
        }
        return new String(password);
    }
}
