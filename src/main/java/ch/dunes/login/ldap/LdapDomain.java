/*
 * A domain entry of the directory whose only own data is the domain name, read in init; it never
 * belongs to a group.
 */
package ch.dunes.login.ldap;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * LDAP domain representation
 */
public class LdapDomain extends LdapElement
 {

    private String m_domainName;

    public LdapDomain(ILdapFactory factory)
     {
        super(factory);
     }

    @Override
    public void init(InitialLdapContext context, Attributes attributes) throws NamingException
     {
        // Null when the entry has no domain id attribute; init does not use the context.
        m_domainName = getStringAttribute(attributes, LdapFactory.DOMAIN_ID_TAG);
     }

    public String getName()
     {
        return m_domainName;
     }

    @Override
    public boolean isMemberOfGroup(LdapGroup grp)
     {
        return false;
     }

    @Override
    public String toString()
     {
        // The name prints as null while init has not run.
        return "LDAP-DOMAIN-['" + getName() + "'] - " + getDistinguishedName();
     }

 }
