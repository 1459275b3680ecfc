/*
 * Represents a directory entry of any other object class. init takes its display name from the
 * leftmost RDN of the entry's distinguished name, toString shows that name with the DN, and the
 * entry never counts as a member of any group.
 */
package ch.dunes.login.ldap;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;

/**
 * LDAP entry of a class the factory has no own representation for
 */
public class LdapElementGeneric extends LdapElement
 {

    /**
     * Null until init has run, and also null when the distinguished name has no RDN at all.
     */
    private String m_name;

    public LdapElementGeneric(ILdapFactory factory)
     {
        super(factory);
     }

    /**
     * The name is the value of the entry's own (leftmost) RDN, since no attribute is common to
     * every object class.
     */
    @Override
    public void init(InitialLdapContext context, Attributes attributes) throws NamingException
     {
        LdapName dn = new LdapName(getDistinguishedName());
        // LdapName indexes RDNs from right to left, so the leftmost one is at size()-1: for
        // "cn=printer,ou=devices,dc=local" the size is 3, getRdn(2) is cn=printer and the name
        // becomes "printer".
        m_name = dn.isEmpty() ? null : dn.getRdn(dn.size() - 1).getValue().toString();
     }

    public String getName()
     {
        return m_name;
     }

    @Override
    public boolean isMemberOfGroup(LdapGroup grp)
     {
        return false;
     }

    @Override
    public String toString()
     {
        return "LDAP-ELEMENT-['" + getName() + "'] - " + getDistinguishedName();
     }

 }
