package ch.dunes.login.ldap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.NamingException;

public class LdapUserHelper
{
    
    /**
     * Returns the first user in iteration order whose names match, or null. Every element must be
     * an LdapUser, or a ClassCastException follows.
     */
    public static LdapUser findUserWithLoginName(Collection users,String loginName)
    {
        Iterator iter = users.iterator();
        while (iter.hasNext())
        {
            LdapUser user = (LdapUser)iter.next();
            if (user.isMatchingLoginName(loginName))
            {
                return user;
            }
        }
        return null;
    }
    
    /** 
     * Converts a collection of LDAP full names (DN) into the corresponding LDAP elements.
     * Names that cannot be resolved are skipped.
     * @param factory the factory used to look up the elements
     * @param asDN String full names
     * @return LdapElement collections
     */
    public static Collection convertDNCollection(ILdapFactory factory, Collection asDN)
    {
        Vector result = new Vector();
        if (asDN != null)
        {
            Iterator iter = asDN.iterator();
            while (iter.hasNext())
            {
                String fullName = (String)iter.next();
                try
                {
                    LdapElement element = factory.findElement(fullName);
                    if (element != null)
                    {
                        result.add(element);
                    }
                }
                catch (NamingException e)
                {
                }
            }
        }
        return result;
    }

}
