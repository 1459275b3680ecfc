/*
 * Models a directory organizational unit, keeping only its "ou" attribute as a name, and never
 * reports membership in any group.
 */
package ch.dunes.login.ldap;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * LDAP organizational unit representation
 */
public class LdapOrganizationalUnit extends LdapElement
 {

    private String m_ouName;

    public LdapOrganizationalUnit(ILdapFactory factory)
     {
        super(factory);
     }


    /* (non-Javadoc)
     * @see ch.dunes.login.ldap.LdapElement#init(javax.naming.ldap.InitialLdapContext, javax.naming.directory.Attributes)
     */
    @Override
    public void init(InitialLdapContext context, Attributes attributes) throws NamingException
     {
        // Reads only the "ou" attribute and ignores the context.
        m_ouName = getStringAttribute(attributes, "ou");

     }

    public String getName()
     {
        return m_ouName;
     }

    @Override
    public boolean isMemberOfGroup(LdapGroup grp)
     {
        // An organizational unit is never a member of a group, whatever group is passed.
        return false;
     }

    /* (non-Javadoc)
     * @see ch.dunes.login.ldap.LdapElement#toString()
     */
    @Override
    public String toString()
     {
        return "LDAP-OU-['" + getName()  + "'] - " + getDistinguishedName();
     }

 }
