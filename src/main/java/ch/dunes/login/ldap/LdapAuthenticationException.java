/*
 * Checked, so callers of connect and loginUser must handle it; it carries a message only.
 */
package ch.dunes.login.ldap;

/**
 * Checked exception raised when an LDAP user cannot be logged in.
 */
public class LdapAuthenticationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LdapAuthenticationException(String message)
    {
        super(message);
    }
}
