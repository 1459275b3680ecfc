/*
 * Contract for one directory connection. It covers opening, closing and invalidating the
 * connection, logging a user in, finding users, groups and other elements by full name, searching
 * with a query, and reading or writing element attributes, with a request timeout the caller can
 * change.
 */
package ch.dunes.login.ldap;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.net.URI;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

/**
 * Access to an LDAP directory: login, look-up and search of its elements.
 */
public interface ILdapFactory
{
    public ILdapFactory connect() throws NamingException, LdapAuthenticationException;

    public void disconnect();

    /**
     * The password comes as a char array; a failed login surfaces as LdapAuthenticationException.
     */
    public LdapUser loginUser(String user, char password[]) throws NamingException, LdapAuthenticationException;

    public void reloadElement(LdapElement element) throws NamingException;

    public DunesQueryResult searchElements(DunesQuery query) throws NamingException;

    public LdapDomain getRootDomain() throws NamingException;

    /**
     * Takes the caller's context, while findElement, findUser and findGroup take none.
     */
    public LdapElement findLdapElement(InitialLdapContext context, String fullName) throws NamingException;

    public LdapElement findElement(String fullName) throws NamingException;

    public LdapUser findUser(String fullName) throws NamingException;

    public LdapGroup findGroup(String fullName) throws NamingException;

    public void invalidate() throws NamingException;

    public URI[] getLdapUri();

    /**
     * Attribute reads and writes run on a context given by the caller.
     */
    public Object getAttribute(LdapElement element, String key, InitialLdapContext context) throws NamingException;

    public void setAttribute(LdapElement element, String key, Object value, InitialLdapContext context) throws NamingException;

    public boolean hasUsers();

    public int getRequestTimeout();

    public void setRequestTimeout(int requestTimeout);

    public String getFormattedNamesapce(String basePattern);
}
