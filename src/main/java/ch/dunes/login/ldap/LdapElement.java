/*
 * Holds the two names every directory entry shares, filled either from directory attributes in
 * initElement or from properties in initWithProperties. Subclasses add their own data in init and
 * decide group membership. Entries are compared with same, by distinguished name. The factory
 * reference is transient, so after deserialization getFactory returns null.
 */
package ch.dunes.login.ldap;

import java.io.Serializable;
import java.util.Properties;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;

import org.apache.log4j.Logger;

/**
 * Base of the LDAP entries built by the factory: keeps the distinguished name and the common
 * name. The factory is not serialized with the element.
 */
public abstract class LdapElement implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Static, so it is shared by all elements and not serialized.
     */
    protected static final Logger log = Logger.getLogger(LdapElement.class);

    private transient ILdapFactory m_factory;
    private String m_distinguishedName;
    private String m_commonName;

    public LdapElement(ILdapFactory factory)
    {
        m_factory = factory;
    }

    public ILdapFactory getFactory()
    {
        return m_factory;
    }

    /**
     * Sets the names of the entry from its directory name and attributes. With initAttributes,
     * the element's own attributes are read too (init), which may look up other elements.
     */
    public void initElement(InitialLdapContext context, Attributes attributes, Name name, boolean initAttributes) throws NamingException
    {
        // Kept in the form the Name prints, not normalised.
        m_distinguishedName = name.toString();
        m_commonName = getStringAttribute(attributes, LdapFactory.CN_TAG);
        if (initAttributes)
        {
            // Runs after both names are set, so init can already use them.
            init(context, attributes);
        }
    }

    /** Reads the element's own attributes; called again when the element is reloaded. */
    public abstract void init(InitialLdapContext context, Attributes attributes) throws NamingException;

    /** Property-based init: the distinguished name under "dn", the common name under the cn tag. */
    public void initWithProperties(Properties prop)
    {
        // A missing key leaves that name null.
        m_distinguishedName = prop.getProperty("dn");
        m_commonName = prop.getProperty(LdapFactory.CN_TAG);
    }

    public abstract boolean isMemberOfGroup(LdapGroup grp);

    /** First value of the attribute as a string, or null when the entry does not have it. */
    protected String getStringAttribute(Attributes attributes, String name) throws NamingException
    {
        Attribute attribute = attributes.get(name);
        if (attribute == null || attribute.get() == null)
            return null;
        // Only the first value of a multi-valued attribute is returned.
        return attribute.get().toString();
    }

    public String getDistinguishedName()
    {
        return m_distinguishedName;
    }

    public String getDn()
    {
        return getDistinguishedName();
    }

    public String getCommonName()
    {
        return m_commonName;
    }

    /** Same directory entry: the distinguished names are equal as LDAP names (case and spacing ignored). */
    public boolean same(LdapElement element)
    {
        // Two elements without distinguished names are never the same.
        if (element == null || getDistinguishedName() == null || element.getDistinguishedName() == null)
            return false;
        try
        {
            // For example, "CN=Admins,DC=corp" and "cn=admins, dc=corp" are equal here.
            return new LdapName(getDistinguishedName()).equals(new LdapName(element.getDistinguishedName()));
        }
        catch (InvalidNameException e)
        {
            // Reached when either name does not parse; then only case is ignored, so differing
            // spaces make the names differ.
            return getDistinguishedName().equalsIgnoreCase(element.getDistinguishedName());
        }
    }

    @Override
    public String toString()
    {
        return "LDAP-ELEMENT-['" + getCommonName() + "'] - " + getDistinguishedName();
    }
}
