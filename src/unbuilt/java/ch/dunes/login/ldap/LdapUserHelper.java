package ch.dunes.login.ldap;

import java.util.Collection;
import java.util.Iterator;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.ldap.LdapName;

/**
 * 						Helper class to work with LDAP user data
 * 
 * This class contains static helper methods to get LDAP user information.
 */
public class LdapUserHelper {

	/**
	 * Return the LDAP user of a given collection of LdapUser objects that
	 * matches the given user name
	 * 
	 * @param users  					The users collection
	 * @param loginName					The user name to be found
	 * @return LdapUser					The user with the right user name
	 */
	@SuppressWarnings("rawtypes")
	public static LdapUser findUserWithLoginName(final Collection users, final String loginName) {
		for(Iterator iter = users.iterator();iter.hasNext();) {
			LdapUser user = (LdapUser)iter.next();
			if (user.isMatchingLoginName(loginName)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Returns true if these two ldap elements are the same
	 * 
	 * @param elementDn1				The first of element's dn
	 * @param elementDn2				The second of element's dn
	 * @return						true if these two ldap elements are the same
	 */
	public static boolean areTwoLdapElementsSame(String elementDn1, String elementDn2) {
		// Two nulls count as different elements.
		if (elementDn1 != null && elementDn1.equals(elementDn2)) {
			return true;
		}
		if (elementDn1 == null || elementDn2 == null) {
			return false;
		}
		
		String dn = elementDn1;
		String otherDn = elementDn2;
		int indexOf = dn.indexOf('\\');
		int otherIndex = otherDn.indexOf('\\');
		if (indexOf == -1 || otherIndex == -1) {
			// not both in 'domain\name' form: compare as LDAP names
			try {
				Name thisName = new LdapName(dn);
				Name otherName = new LdapName(otherDn);
				// LdapName comparison ignores case and spacing differences in attribute values,
				// unlike the plain string check above.
				return thisName.compareTo(otherName) == 0;
			}
			catch (InvalidNameException e) {
				return false;
			}
		}
		else {
			String cn = dn.substring(indexOf + 1);
			String domain = dn.substring(0, indexOf);
	
			String otherCn = otherDn.substring(otherIndex + 1);
			String otherDomain = otherDn.substring(0, otherIndex);
			
			// Both the domain part and the name part must match, ignoring case.
			return cn.equalsIgnoreCase(otherCn) && domain.equalsIgnoreCase(otherDomain);		
		}
	}
}
