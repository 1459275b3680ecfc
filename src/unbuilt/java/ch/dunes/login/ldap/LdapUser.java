/*
 * Represents one directory user, built either from LDAP search attributes through init or
 * validate, or from stored properties through initWithProperties, and resolves the groups it
 * belongs to. init sets the basic name fields first. It then rebuilds the direct group list
 * m_groups along a path chosen by the factory's LDAP software setting. getAllGroups walks those
 * groups recursively and does not store its result. isMatchingLoginName and getAtomicalUserName
 * read the same name fields, so they give useful results only after one of the init methods has
 * run.
 */
package ch.dunes.login.ldap;

import ch.dunes.log.IgnoredException;
import ch.dunes.query.DunesQueryResult;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * LDAP user element, supporting Active Directory, OpenLdap and Embedded LDAP.
 */
public class LdapUser extends LdapElement implements Serializable {

	private static final long serialVersionUID = 4L;

	// Attributes
	private String m_ldapLoginName = null;
	private String m_id = null;
	private String m_userPrincipalName = null;
	private String m_displayName = null;
	private String m_sn;
	private String m_givenName;
	/**
	 * Direct groups: init clears and refills it and addGroup appends to it. A collection passed to
	 * the four-argument constructor is therefore changed in place, and it must not be null if init
	 * runs.
	 */
	private Collection<LdapGroup> m_groups = new Vector<LdapGroup>();
	/**
	 * Precomputed transitive groups that getAllGroups returns as they are. Only the four-argument
	 * constructor sets it, and init resets it to null so the groups are recomputed from m_groups.
	 */
	private Collection<LdapGroup> m_allGroups;
	private String m_email;
	private String m_primaryGroupID = null;
	/**
	 * Object SID in text form, such as S-1-5-21; combined with m_primaryGroupID to build the
	 * primary group's SID.
	 */
	private String m_objectSID = null;
	
	// Constructor
	public LdapUser(final String dn, final ILdapFactory factory) {
		super(dn, factory);
	}
	
	public LdapUser(final String dn, 
					final ILdapFactory factory, 
					final Collection<LdapGroup> groups,
					final Collection<LdapGroup> allGroups) {
		super(dn, factory);
		m_groups = groups;
		m_allGroups = allGroups;
	}

	@Override
	public void init(final InitialLdapContext context, 
					 final Attributes attributes)
		throws NamingException {
		// Basic fields are set first, so the names stay filled even if group lookup fails or the
		// unknown-software exception is thrown.
		initBasicAttributes(attributes);
		
		m_groups.clear();
		m_allGroups = null;

		if(getFactory().getM_ldapSoftware().equalsIgnoreCase("Active Directory")) {
			// primary group id
			m_primaryGroupID = getStringAttribute(attributes, "primarygroupid");
 
			// object sid
			// calculate out from byte array
			m_objectSID = getSIDAsString((byte[])attributes.get("objectsid").get());
 
			// The primary group SID is built from both values, so the lookup is skipped when
			// either is missing; a failed lookup is only logged and never stops init.
			if(m_primaryGroupID != null && m_objectSID != null) {
				try {
					// retrieve primary group
					LdapGroup group = retrieveActiveDirectoryPrimaryGroup(m_primaryGroupID, m_objectSID);
					if(group != null) {
						m_groups.add(group);
					}
				}
				catch(NamingException e) {
					log.warn("LDAP Warning : " + e, e);
				}
				catch(Exception e) {
					// The stack trace is logged only at debug level; otherwise only the message is
					// logged.
					if(log.isDebugEnabled()) {
						log.error("LDAP Error : " + e,e);
					}
					else {
						log.error("LDAP Error : " + e);
					}
				}
			}
	   
			// get member of
			Attribute att = attributes.get(getFactory().getMemberOfTag());
			// The string form of each value is resolved through the factory. Values it returns
			// null for, or that raise a NamingException, are skipped.
			if(att != null) {
				NamingEnumeration< ? > myEnum = att.getAll();
				while (myEnum.hasMoreElements()) {
					Object fullName = myEnum.nextElement();
					try {
						// retrieving the group, only groups found by the factory are added
						LdapGroup group = (LdapGroup)getFactory().findLdapElement(
							getTenantId(),
							context, 
							fullName.toString()
						);
						if(group != null) {
							m_groups.add(group);
						}
					}
					// group not found: ignored
					catch (NamingException e) { }
					catch(Exception e) {
						if(log.isDebugEnabled()) {
							log.error("LDAP Error : " + e,e);
						}
						else {
							log.error("LDAP Error : " + e);
						}
					}
				}
			}
		}
		else if(getFactory().getM_ldapSoftware().equalsIgnoreCase("OpenLdap") || 
						getFactory().getM_ldapSoftware().equalsIgnoreCase("Embedded LDAP")) {
	   
			Attribute att = attributes.get(getFactory().getMemberOfTag());
			if(att != null) {
				NamingEnumeration< ? > myEnum = att.getAll();
				while (myEnum.hasMoreElements()) {
					Object fullName = myEnum.nextElement();
					try {
						LdapGroup group = (LdapGroup) getFactory().findLdapElement(
																		getTenantId(),
																		context, 
																		fullName.toString()
																	);
							if(group != null) {
								m_groups.add(group);
						}
					} 
					catch (NamingException e) {
						// group not found: ignored
						IgnoredException.ignore(e);
					} 
					catch(Exception e) {
						if(log.isDebugEnabled()) {
							log.error("LDAP Error : " + e,e);
						}
						else {
							log.error("LDAP Error : " + e);
						}
					}
				}
			} 
    	
			// retrieve all groups that have the user as member
			DunesQueryResult groups = getFactory().searchElements(getTenantId(), LdapHelper.findGroupForUser(getMemberAttributeValue(attributes)));
			for(Iterator< ? > iter = groups.getElements().iterator();iter.hasNext();) {
				LdapGroup group = (LdapGroup)iter.next();
				m_groups.add(group);
			}
		} 
		else {
			// Reached for any other software setting, after the basic attributes were set and
			// m_groups was cleared.
			throw new IllegalStateException("LDAP type not set");
		}
	}

	/**
	 * Initializes the basic user attributes (names, id, e-mail).
	 * 
	 * @param attributes
	 */
	private void initBasicAttributes(final Attributes attributes) throws NamingException{
		m_sn = getStringAttribute(attributes, "sn");
		m_givenName = getStringAttribute(attributes, "givenName");
		// Login name and principal name both read userPrincipalName. The id falls back to the
		// common name, and the display name falls back to the id.
		m_ldapLoginName = getStringAttribute(attributes, "userPrincipalName");
		m_userPrincipalName = getStringAttribute(attributes, "userPrincipalName");
		m_id = getStringAttribute(attributes, getFactory().getUserIdTag());
		if(m_id == null) {
			m_id = getCommonName();
		}
		m_displayName = getStringAttribute(attributes, getFactory().getUserNameTag());
		if(m_displayName == null) {
			m_displayName = m_id;
		}
		m_email = getStringAttribute(attributes, getFactory().getMailTag());
	}

	@Override
	public void validate(final InitialLdapContext context, final Attributes attributes) throws NamingException {
		// Refreshes only the name, id and e-mail fields; group membership stays as it was.
		initBasicAttributes(attributes);
	}
	
	private String getMemberAttributeValue(final Attributes attributes) throws NamingException {
		// A tag of "dn", in any case, means members are listed by distinguished name rather than
		// by an attribute of the user.
		if (getFactory().getMemberAttrValueTag().equalsIgnoreCase("dn")) {
			return getDistinguishedName();
		}

		return getStringAttribute(attributes, getFactory().getMemberAttrValueTag());
	}

	@Override
	public void initWithProperties(final Properties prop) {
		super.initWithProperties(prop);
		m_sn = prop.getProperty("sn");
		m_givenName = prop.getProperty("givenName");		
		m_ldapLoginName = prop.getProperty("userPrincipalName");
		// Unlike initBasicAttributes, the display name uses the fixed key displayName instead of
		// the factory's name tag. A missing id stays null and does not fall back to the common
		// name.
		m_id = prop.getProperty(getFactory().getUserIdTag());
		m_email = prop.getProperty(getFactory().getMailTag());
		m_displayName = prop.getProperty("displayName");
		if(m_displayName==null) {
			m_displayName = m_id;
		}
		m_userPrincipalName = prop.getProperty("userPrincipalName");
	}
	
	public void addGroup(final LdapGroup grp) {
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
	
	public String getUserPrincipalName() {
		return m_userPrincipalName;
	}

	public String getIdString() {
		return "ldap:" + getDistinguishedName();
	}

	@Override
	public String toString() {
		return "LDAP-USER-['" + getCommonName() + "'] - " + getDistinguishedName();
	}
	
	public boolean isMatchingLoginName(final String username) {
		if (getDistinguishedName().equalsIgnoreCase(username)) {
			return true;
		}
        
		
		// remove domain
		String correctedUsername = username;
		int index = correctedUsername.indexOf('\\');
		if (index != -1) {
			correctedUsername = correctedUsername.substring(index + 1);
		}
        
        
		if (getLdapLoginName() != null && getLdapLoginName().equals(correctedUsername)) {
			return true;
		}
		if (getId() != null && getId().equalsIgnoreCase(correctedUsername)) {
			return true;
		}
		if (getUserPrincipalName() != null && getUserPrincipalName().equals(correctedUsername)) {
			return true;
		}
		return false;
	}

	/**
	 * Return an atomic value (i.e. the part before '@') that can be used as user name
	 * @return Atomical user name
	 */
	public String getAtomicalUserName() {
		// The id wins. Otherwise the principal name is cut at its first '@', so user1@dom gives
		// user1, and a name without '@' is returned whole.
		if (getId() != null) {
			return getId();
		}
		if (getUserPrincipalName() != null) {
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

	public Collection<LdapGroup> getGroups() {
		return m_groups;
	}
	
	
	public String getGivenName() {
		return m_givenName;
	}
	
	public String getSN() {
		return m_sn;
	}
	
	@Override
	protected boolean subclassIsMemberOf(final LdapElement e, 
										final Set<LdapElement> alreadyProcessedElements) {
		// Returns true as soon as internalIsMemberOf of any direct group returns true for e; the
		// same processed set is passed to each group.
		for(LdapElement group : getGroups()) {
			if(group.internalIsMemberOf(e, alreadyProcessedElements)) {
				return true;
			}
		}
		return false;
	}

	public String getEmailAddress() {
		return m_email;
	}

	public Collection<LdapGroup> getAllGroups() {
		if(m_allGroups != null) {
			return m_allGroups;
		}
		// Keyed by group DN, so each group is recorded once even when it is reached through
		// several paths.
		Hashtable<String, LdapGroup> result = new Hashtable<String, LdapGroup>();
	    
		// recursive searching of all groups
		findAllGroups(result);
	
		return result.values();
	}

	/**
	 * Adds each direct group not yet in the table, then lets that group add its own groups. A DN
	 * already present is not descended into again, which stops cycles. A null table does nothing.
	 */
	void findAllGroups(final Hashtable<String, LdapGroup> groups) {
		Collection<LdapGroup> localGroups = getGroups();
		if(groups != null) {
			for(LdapGroup ldapGroup : localGroups) {
				if(groups.get(ldapGroup.getDn()) == null) {
					groups.put(ldapGroup.getDn(), ldapGroup);
					ldapGroup.findAllGroups(groups);
				}
			}
		}
	}

	public String getMemberValue(final Attributes attrs) throws NamingException {
		// Reads the member-value attribute directly, without the "dn" shortcut of
		// getMemberAttributeValue.
		return getStringAttribute(attrs, getFactory().getMemberAttrValueTag());
	}
	
	private LdapGroup retrieveActiveDirectoryPrimaryGroup(String primaryGroupID, String userSID) throws NamingException {
		// entry for Primary Group ID must be sought in groups
		String primaryGroupSID = userSID.substring(0, userSID.lastIndexOf("-") + 1) + primaryGroupID;
		return getFactory().findGroupByObjectSID(getTenantId(), primaryGroupSID);
	}
	
	/**
	 * String conversion of SID from byte array
	 * 
	 * @param SID SID in bytearray format
	 * @return Object SID in string format
	 **/
	public static String getSIDAsString(byte[] SID) {
		
		// revision is always 0x01 so strSID always begins with "S-1"
		StringBuilder strSID = new StringBuilder(new StringBuilder("S-"));   
		// Byte 0 is appended as its signed value and byte 1 holds the sub-authority count. Bytes 2
		// to 7 form the authority, read as concatenated hex digits.
		strSID.append(SID[0]).append('-');
		StringBuilder tmpBuff = new StringBuilder();
		// next 6 entries are authority
		for(int t = 2; t <= 7; t++) {
			String hexString = Integer.toHexString(SID[t] & 0xFF);
			tmpBuff.append(hexString);
		}
		// For bytes 1,1,0,0,0,0,0,5,21,0,0,0 the authority digits are 000005, giving S-1-5. The
		// single sub-authority at bytes 8 to 11, read back to front, is 00000015, giving S-1-5-21.
		strSID.append(Long.parseLong(tmpBuff.toString(), 16));
		// number of sub-authorities
		int count = SID[1]; 
		// parse for sub-authorities
		for(int i = 0; i < count; i++) {
			// 4 bytes for each sub auth
			int currSubAuthOffset = i * 4; 
			tmpBuff.setLength(0);
			// need to reverse order of bytes
			// so order is from least significant to most significant byte
			// mask sign extension (negatives) using 0xFF AND operation
			tmpBuff.append(String.format("%02X%02X%02X%02X", 
				(SID[11 + currSubAuthOffset] & 0xFF),
				(SID[10 + currSubAuthOffset] & 0xFF),
				(SID[9 + currSubAuthOffset] & 0xFF),
				(SID[8 + currSubAuthOffset] & 0xFF)
			));  
			// Long.parseLong keeps values above 2^31 positive, so the bytes FF FF FF FF give
			// 4294967295.
			strSID.append('-').append(Long.parseLong(tmpBuff.toString(), 16));
		}    
		return strSID.toString();
	}
}
