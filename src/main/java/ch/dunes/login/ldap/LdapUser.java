/*
 * Builds a directory user from LDAP search attributes or from properties, collects the groups it
 * belongs to directly, and answers login-name and group-membership questions. init reads the name,
 * id, display-name and mail attributes, then fills the group collection in a way chosen by the
 * static LdapFactory.m_ldapSoftware setting. For each server kind, values of the MEMBER_OF_TAG
 * attribute are resolved through the factory; for three of them, a search for groups that list
 * this user as a member is added as well. isMemberOfGroup and getAllGroups start from these direct
 * groups and walk each group's own nesting. The group collection is mutable state that init clears
 * and addGroup extends.
 */
package ch.dunes.login.ldap;

import ch.dunes.query.DunesQueryResult;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

public class LdapUser extends LdapElement implements Serializable
{
	private static final long serialVersionUID = 3L;
	private String m_ldapLoginName = null;
	private String m_id = null; // user id, For POSIX we had : uid
	private String m_userPrincipalName = null;
	private String m_displayName = null;
	private String m_sn;
	private String m_givenName;
	/**
	 * Direct groups only. init and addGroup fill it, and isMemberOfGroup and findAllGroups read
	 * it; getGroups hands out this same collection, so a caller's changes affect the user.
	 */
	private Collection<LdapGroup> m_groups = new Vector<LdapGroup>();
	private String m_email;
	/**
	 * Assigned only in the Active Directory branch of init; while it is null, isPrimaryGroupEquals
	 * returns false.
	 */
	private String m_primaryGroupID = null;
    public LdapUser(ILdapFactory factory)
    {
        super(factory);
    }
   
    /** Is already in a ldap directory search context */
    @Override
    public void init(InitialLdapContext context, Attributes attributes) throws NamingException
    {        
         m_sn = getStringAttribute(attributes, "sn");
         m_givenName = getStringAttribute(attributes, "givenName");
         // The login name and the principal name come from the same attribute, so after init they
         // are equal.
         m_ldapLoginName = getStringAttribute(attributes, "userPrincipalName");
         m_userPrincipalName = getStringAttribute(attributes, "userPrincipalName");
         
         m_id = getStringAttribute(attributes, LdapFactory.USER_ID_TAG);
         // Without the id attribute, the common name held by LdapElement is used, and it also
         // becomes the display-name fallback below.
         if (m_id == null) {
        	 m_id = getCommonName();
         }
        
         m_displayName = getStringAttribute(attributes, LdapFactory.USER_NAME_TAG );
         if  (m_displayName == null) m_displayName = m_id;
         m_email = getStringAttribute(attributes, LdapFactory.MAIL_TAG );
        
         // Clearing first makes a repeated init replace the groups instead of piling them up.
         m_groups.clear();
         
         // Calling equals on the static setting means a null setting throws NullPointerException
         // here instead of reaching the IllegalStateException at the end.
         if (LdapFactory.m_ldapSoftware.equals("Active Directory")){
        	 m_primaryGroupID = getStringAttribute(attributes, "primarygroupid");
	         Attribute att = attributes.get(LdapFactory.MEMBER_OF_TAG);
	         if ( att != null )
	         {
	            NamingEnumeration myEnum = att.getAll();
	            while (myEnum.hasMoreElements())
	            {
	                Object fullName = myEnum.nextElement();   
	                // A NamingException skips that value silently; any other failure, including a
	                // ClassCastException when the element found is not a group, is logged with its
	                // stack trace only at debug level. Either way the loop goes on to the next
	                // value.
	                try
	                {
	                    LdapGroup group = (LdapGroup)getFactory().findLdapElement(context, fullName.toString());
	                    if (group != null) m_groups.add(group);
	                }
	                catch (NamingException e)
	                {			
	                }
	                catch  (Exception e){
				 		if (log.isDebugEnabled()) 
				 			log.error("LDAP Error : " + e, e);
				 		else 
				 			log.error("LDAP Error : " + e);
				}
	            }
	         }
         } else if (LdapFactory.m_ldapSoftware.equals("OpenLdap")){
        	 Attribute att = attributes.get(LdapFactory.MEMBER_OF_TAG);
	         if ( att != null )
	         {
	        	 NamingEnumeration myEnum = att.getAll();
		         while (myEnum.hasMoreElements())
		         {
		             Object fullName = myEnum.nextElement();          
		             try
		             {
		                 LdapGroup group = (LdapGroup)getFactory().findLdapElement(context, fullName.toString());
		                 if (group != null) m_groups.add(group);
		             }
		             catch (NamingException e)
		             {			
		             }
		             catch  (Exception e){
					 		if (log.isDebugEnabled()) 
					 			log.error("LDAP Error : " + e, e);
					 		else 
					 			log.error("LDAP Error : " + e);
			 		}
		         }
	         }
	         // Second source of groups: a search for group entries naming this user by
	         // getMemberAttributeValue. Results are appended without a duplicate check, so a group
	         // found both ways is listed twice; getAllGroups removes such repeats by DN.
	         DunesQueryResult groups = getFactory().searchElements(LdapHelper.findGroupForUser(this.getMemberAttributeValue(attributes)));
	         Iterator iter = groups.getElements().iterator();
	         while (iter.hasNext())
	         {
	             LdapGroup group = (LdapGroup)iter.next();
	             m_groups.add(group);
	         }
         } else if (LdapFactory.m_ldapSoftware.equals("eDirectory")){        	
        	 Attribute att = attributes.get(LdapFactory.MEMBER_OF_TAG);
	         if ( att != null )
	         {
	        	 NamingEnumeration myEnum = att.getAll();
		         while (myEnum.hasMoreElements())
		         {
		             Object fullName = myEnum.nextElement();          
		             try
		             {
		                 LdapGroup group = (LdapGroup)getFactory().findLdapElement(context, fullName.toString());
		                 if (group != null) m_groups.add(group);
		             }
		             catch (NamingException e)
		             {			
		             }
		             catch  (Exception e){
					 		if (log.isDebugEnabled()) 
					 			log.error("LDAP Error : " + e, e);
					 		else 
					 			log.error("LDAP Error : " + e);
			 		}
		         }
	         }
	         DunesQueryResult groups = getFactory().searchElements(LdapHelper.findGroupForUser(this.getMemberAttributeValue(attributes)));
	         Iterator iter = groups.getElements().iterator();
	         while (iter.hasNext())
	         {
	             LdapGroup group = (LdapGroup)iter.next();
	             m_groups.add(group);
	         }
         } else if (LdapFactory.m_ldapSoftware.equals("Sun One Directory")){
        	 Attribute att = attributes.get(LdapFactory.MEMBER_OF_TAG);
 	         if ( att != null )
 	         {
 	        	 NamingEnumeration myEnum = att.getAll();
 		         while (myEnum.hasMoreElements())
 		         {
 		             Object fullName = myEnum.nextElement();          
 		             try
 		             {
 		                 LdapGroup group = (LdapGroup)getFactory().findLdapElement(context, fullName.toString());
 		                 if (group != null) m_groups.add(group);
 		             }
 		             catch (NamingException e)
 		             {			
 		             }
 		             catch  (Exception e){
 					 		if (log.isDebugEnabled()) 
 					 			log.error("LDAP Error : " + e, e);
 					 		else 
 					 			log.error("LDAP Error : " + e);
 			 		}
 		         }
 	         }
 	         DunesQueryResult groups = getFactory().searchElements(LdapHelper.findGroupForUser(this.getMemberAttributeValue(attributes)));
 	         Iterator iter = groups.getElements().iterator();
 	         while (iter.hasNext())
 	         {
 	             LdapGroup group = (LdapGroup)iter.next();
 	             m_groups.add(group);
 	         }
        } else {
        	// For an unknown setting, the user attributes are already set but the group collection
        	// stays empty.
        	throw new IllegalStateException("LDAP type not set");
        }
    }
    
    private String getMemberAttributeValue(Attributes attributes) throws NamingException{
    		// The configured value "dn", in any case, means the user's own DN serves as the member
    		// value; any other value names the attribute to read.
    		if (LdapFactory.MEMBER_ATTR_VALUE_TAG.equalsIgnoreCase("dn"))
    			return this.getDistinguishedName();
    		else
    			return getStringAttribute(attributes, LdapFactory.MEMBER_ATTR_VALUE_TAG);
    }
    
    /**
     * Sets neither mail, groups nor the primary group id, and takes the display name from the key
     * "displayName" instead of USER_NAME_TAG.
     */
    @Override
    public void initWithProperties(Properties prop)
    {
        super.initWithProperties(prop);
        m_sn = prop.getProperty("sn");
        m_givenName = prop.getProperty("givenName");
        m_ldapLoginName = prop.getProperty("userPrincipalName");
        m_id = prop.getProperty(LdapFactory.USER_ID_TAG);
        m_displayName = prop.getProperty("displayName");
        if  (m_displayName == null) m_displayName = m_id;
        m_userPrincipalName = prop.getProperty("userPrincipalName");
    }

   
   
    public void addGroup(LdapGroup grp)
    {
        m_groups.add(grp);
    }
    
    public String getDisplayName() {        
        return m_displayName;
    }
    
    public String getLdapLoginName() {
        return m_ldapLoginName;
    }

    public String getId() {
    	return m_id;
    }
    
    public String getUserPrincipalName()
    {
		return m_userPrincipalName;
	}

    /** Returns 'ldap:' + the full name */
    public String getIdString()
    {
        return "ldap:" + getDistinguishedName();
    }

    @Override
    public String toString()
    {
        return "LDAP-USER-['" + getCommonName() + "'] - " + getDistinguishedName();
    }
        
    /** Check if this user matches the login name (DN, m_ldapLoginName, m_id or m_userPrincipalName) */
    public boolean isMatchingLoginName(String username)
    {
        if (this.getDistinguishedName().equalsIgnoreCase(username)) return true;
        int index = username.indexOf('\\');
        if (index != -1) {
            username = username.substring(index + 1);
        } 
        if ((getLdapLoginName() != null) && (getLdapLoginName().equals(username))) return true;
        if ((getId() != null) && (getId().equals(username))) return true;
        if ((getUserPrincipalName() != null) && (getUserPrincipalName().equals(username))) return true;
        return false;
    }

    /** Returns user id in a atomical form (user@domain => user)*/
    public String getAtomicalUserName()
    {
		if (getId() != null)
			return getId();
		if (getUserPrincipalName() != null){
			String base = getUserPrincipalName();
			String atomic = base;
			int atIndex = base.indexOf('@');
	        if (atIndex != -1) {
	            atomic = base.substring(0, atIndex);
	        }
			return atomic;
		}
        return null;
    }

    /** Directly assigned LDAP role to this user.*/
    public Collection<LdapGroup> getGroups()
    {
        return m_groups;
    }

    public String getGivenName() {
    	return m_givenName;
	}

    /** Last name */
    public String getSN() {
		return m_sn;
	}

    /** Check if this user is member of the given group (recursively from all LDAP Groups assigned to this user). */
    @Override
    public boolean isMemberOfGroup(LdapGroup grp)
    {
    	// The primary-group test matches by SID suffix alone, with no recursion; only after it
    	// fails are the direct groups asked, each checking its own nesting.
    	if (isPrimaryGroupEquals(grp))
    		return true;
        Iterator<LdapGroup> iter = this.getGroups().iterator();
        while (iter.hasNext())
        {
            LdapGroup myGroup = iter.next();
            if (myGroup.isMemberOfGroup(grp))
            {
                return true;
            }
        }
        return false;
    }

	/** Checks whether the group's SID ends with the user's Active Directory primarygroupid.*/
    private boolean isPrimaryGroupEquals(LdapGroup grp) {
    	try{
    		if (this.m_primaryGroupID == null || grp.getSID() == null)
    			return false;
    		String sid = grp.getSID();
    		// The dash anchors the match: with primary id "513", a SID ending "-513" matches, but
    		// one ending "-1513" does not.
    		if (!sid.endsWith("-"+this.m_primaryGroupID))   
    			return false;
    	}
    	catch (Exception ex){
    		// Any exception while reading the SID counts as no match.
    		return false;
    	}
  		return true;
	}

	/** Email-address of the user.*/
	public String getEmailAddress() {
		return m_email;
	}
    
    /** Check all groups in all nested groups for this user (recursive).*/
    public Collection<LdapGroup> getAllGroups()
    {
        // Keyed by DN, so a group reachable through several paths appears once; the values view of
        // the map is returned.
        Hashtable<String, LdapGroup> result = new Hashtable<String, LdapGroup>();
        findAllGroups(result);
        return result.values();
    }

    
    void findAllGroups(Hashtable<String, LdapGroup> groups)
    {
        Collection<LdapGroup> localGroups = this.getGroups();
        // A null map collects nothing.
        if (groups != null) {
             for (LdapGroup ldapGroup : localGroups) {
                // Only groups not yet in the map are added and expanded, so a group reached twice
                // is expanded once from here.
                if (groups.get(ldapGroup.getDn()) == null) 
                {          
                	groups.put(ldapGroup.getDn(), ldapGroup);
                	ldapGroup.findAllGroups(groups);
                }
            }
        }
    }    
    
    /**
     * Unlike getMemberAttributeValue, this has no "dn" case and always reads the attribute named
     * by MEMBER_ATTR_VALUE_TAG.
     */
    public String getMemberValue(Attributes attrs) throws NamingException
    {
        return getStringAttribute(attrs, LdapFactory.MEMBER_ATTR_VALUE_TAG);
    }
}
