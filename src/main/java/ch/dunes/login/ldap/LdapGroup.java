/*
 * Models a directory group as a node in a two-way graph of parent groups and sub-groups, plus a
 * list of member distinguished names. init fills the name, mail, member DNs and graph links from
 * the entry's attributes, resolving each referenced DN or search result through the factory; when
 * LdapFactory.m_ldapSoftware is "Active Directory" it also extracts the SID and skips the reverse
 * group search. addParentGroup and addSubgroup call each other so both ends of every link stay in
 * step. isMemberOfGroup and findAllGroups walk parent links upward and stop at groups already
 * seen, so cycles end.
 */
package ch.dunes.login.ldap;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * LDAP group representation
 */
public class LdapGroup extends LdapElement implements Serializable
 {
    private static final long serialVersionUID = 0x4L;

    private String m_groupName;
    /**
     * Holds DN strings, each at most once; filled by init, addMemberDN and addUser, and resolved
     * to users only on demand by getUsers.
     */
    private Collection<String> m_members = new Vector<String>();
    /**
     * Kept symmetric with m_parentGroups of the linked groups: every group added here gets this
     * group added to its parent list.
     */
    private Collection<LdapGroup> m_subGroups = new Vector<LdapGroup>();
    private Collection<LdapGroup> m_parentGroups = new Vector<LdapGroup>();
    private String m_email;
    /**
     * Set only on the Active Directory path of init; stays null elsewhere or when extraction
     * fails.
     */
    private String m_sid = null;
    
    public LdapGroup(ILdapFactory factory)
     {
        super(factory);
     }

    /* (non-Javadoc)
     * @see ch.dunes.login.ldap.LdapElement#init(javax.naming.ldap.InitialLdapContext, javax.naming.directory.Attributes)
     */
    @Override
    public void init(InitialLdapContext context, Attributes attributes) throws NamingException
     {

        // Falls back to the common name when the group-name attribute is absent, so a display name
        // exists for entries that only carry a CN.
        m_groupName = getStringAttribute(attributes, LdapFactory.GROUP_NAME_TAG);
        if (m_groupName == null)
         {
            m_groupName = getStringAttribute(attributes, LdapFactory.CN_TAG);
         }
        m_email = getStringAttribute(attributes, LdapFactory.MAIL_TAG);

        // Member DNs are rebuilt on each init, while parent and sub-group links are only added to.
        m_members.clear();
        {
            if (LdapFactory.m_ldapSoftware.equals("Active Directory") == true)
             {

                // Null when the entry has no objectSid or its value cannot be converted; see
                // extractSID.
                m_sid = extractSID(attributes);

                // add parent groups
                {
                    Attribute att = attributes.get(LdapFactory.MEMBER_OF_TAG);
                    if (att != null)
                     {
                        // Each memberOf value is a DN; it is resolved through the factory, and
                        // only results that are groups become parents.
                        for (NamingEnumeration myEnum = att.getAll(); myEnum.hasMoreElements();)
                         {
                            Object fullName = myEnum.nextElement();

                            try
                             {
                                // A DN that no longer resolves raises NameNotFoundException and is
                                // skipped, so one stale reference does not abort init.
                                LdapElement elm = getFactory().findLdapElement(context, fullName.toString());
                                if ((elm != null) && (elm instanceof LdapGroup))
                                 {
                                    addParentGroup((LdapGroup) elm);
                                 }
                             }
                            catch (NameNotFoundException ex)
                             {
                                /* parent group not found, skip it */
                             }
                         }
                     }
                }

                // add member groups
                {
                    Attribute att = attributes.get(LdapFactory.MEMBER_TAG);
                    if (att != null)
                     {
                        for (NamingEnumeration myEnum = att.getAll(); myEnum.hasMoreElements();)
                         {
                            // Each branch consumes exactly one value per iteration, so the loop
                            // visits every member value once whichever format is configured.
                            if (LdapFactory.MEMBER_ATTR_VALUE_TAG.equalsIgnoreCase("dn") == true)
                             {
                                Object fullName = myEnum.nextElement();

                                // The DN is recorded before the lookup, so it stays in the member
                                // list even if the entry cannot be resolved.
                                addMemberDN(fullName.toString());

                                try
                                 {
                                    LdapElement elm = getFactory().findLdapElement(context, fullName.toString());
                                    // instanceof is false for a null result, so unresolved or
                                    // non-group members add no sub-group link.
                                    if ((elm instanceof LdapGroup) == true)
                                     {
                                        addSubgroup((LdapGroup) elm);
                                     }
                                 }
                                catch (NameNotFoundException ex)
                                 {
                                    /* member not found, skip it */
                                 }
                             }
                            else
                             {
                                // When members are stored by another attribute, each value becomes
                                // an equality filter, e.g. attribute "uid" and value "jdoe" give
                                // "(&(|(objectClass=U)(objectClass=G))(uid=jdoe))" with U and G
                                // the configured user and group classes.
                                String search = "(" + LdapFactory.MEMBER_ATTR_VALUE_TAG + "=" + myEnum.nextElement() + ")";
                                search = "(&(|(objectClass=" + LdapFactory.USER_OBJECT_CLASS + ")(objectClass="
                                        + LdapFactory.GROUP_OBJECT_CLASS + "))" + search + ")";

                                DunesQuery qe = LdapHelper.createCustomLdapQuery(search, -1);
                                DunesQueryResult ret = getFactory().searchElements(qe);

                                List<? extends LdapElement> membersToAdd = ret.getElements();

                                for (Iterator iter = membersToAdd.iterator(); iter.hasNext();)
                                 {
                                    LdapElement elm = (LdapElement) iter.next();

                                    // The stored member entry is the DN of the search result, not
                                    // the raw attribute value, so the member list always holds
                                    // DNs.
                                    addMemberDN(elm.getDn());

                                    if (elm instanceof LdapGroup)
                                     {
                                        addSubgroup((LdapGroup) elm);
                                     }
                                 }
                             }
                         }
                     }
                }
             }
            else
             {
                { // add parent groups
                    // Same memberOf resolution as on the Active Directory path.
                    Attribute att = attributes.get(LdapFactory.MEMBER_OF_TAG);
                    if (att != null)
                     {
                        for (NamingEnumeration myEnum = att.getAll(); myEnum.hasMoreElements();)
                         {
                            Object fullName = myEnum.nextElement();

                            try
                             {
                                LdapElement elm = getFactory().findLdapElement(context, fullName.toString());
                                if ((elm != null) && (elm instanceof LdapGroup))
                                 {
                                    addParentGroup((LdapGroup) elm);
                                 }
                             }
                            catch (NameNotFoundException ex)
                             {
                                /* parent group not found, skip it */
                             }
                         }
                     }
                    // second find groups using query
                    {
                        // Adds, as parents, groups found by a reverse search on this group's own
                        // member value (its DN, or the configured attribute).
                        DunesQuery qe = LdapHelper.findGroupForUser(getMemberAttributeValue(attributes));
                        DunesQueryResult groups = getFactory().searchElements(qe);

                        for (Iterator iter = groups.getElements().iterator(); iter.hasNext();)
                         {
                            LdapElement elm = (LdapElement) iter.next();
                            if (elm instanceof LdapGroup)
                             {
                                addParentGroup((LdapGroup) elm);
                             }
                         }
                     }
                }
                

                // add member groups
                {

                    // Same member handling as on the Active Directory path: DNs are resolved
                    // directly, other values go through a filter search.
                    Attribute att = attributes.get(LdapFactory.MEMBER_TAG);
                    if (att != null)
                     {
                        for (NamingEnumeration myEnum = att.getAll(); myEnum.hasMoreElements();)
                         {
                            if (LdapFactory.MEMBER_ATTR_VALUE_TAG.equalsIgnoreCase("dn") == true)
                             {
                                Object fullName = myEnum.nextElement();

                                addMemberDN(fullName.toString());

                                try
                                 {
                                    LdapElement elm = getFactory().findLdapElement(context, fullName.toString());
                                    if ((elm instanceof LdapGroup) == true)
                                     {
                                        addSubgroup((LdapGroup) elm);
                                     }
                                 }
                                catch (NameNotFoundException ex)
                                 {
                                    /* member not found, skip it */
                                 }
                             }
                            else
                             {
                                String search = "(" + LdapFactory.MEMBER_ATTR_VALUE_TAG + "=" + myEnum.nextElement() + ")";
                                search = "(&(|(objectClass=" + LdapFactory.USER_OBJECT_CLASS + ")(objectClass="
                                        + LdapFactory.GROUP_OBJECT_CLASS + "))" + search + ")";

                                DunesQuery qe = LdapHelper.createCustomLdapQuery(search, -1);
                                DunesQueryResult ret = getFactory().searchElements(qe);

                                List<? extends LdapElement> membersToAdd = ret.getElements();

                                for (Iterator iter = membersToAdd.iterator(); iter.hasNext();)
                                 {
                                    LdapElement elm = (LdapElement) iter.next();

                                    addMemberDN(elm.getDn());

                                    if (elm instanceof LdapGroup)
                                     {
                                        addSubgroup((LdapGroup) elm);
                                     }
                                 }
                             }
                         }
                     }
                }
            }
        }
     }

    /**
     * @param attributes
     * @return
     * @throws NamingException
     */
    private String getMemberAttributeValue(Attributes attributes) throws NamingException
     {
        // Returns the value that other groups store to reference this one: its own DN when members
        // are stored as DNs, otherwise the configured attribute read from this entry.
        if (LdapFactory.MEMBER_ATTR_VALUE_TAG.equalsIgnoreCase("dn") == true)
         {
            return getDistinguishedName();
         }

        return getStringAttribute(attributes, LdapFactory.MEMBER_ATTR_VALUE_TAG);
     }

    private String extractSID(Attributes attributes) throws NamingException
     {
        String val = null;
        {
            // Reads the binary objectSid attribute; any failure, including a value that is not a
            // byte array or too short for the parser, is logged at debug level and yields null.
            Attribute att = attributes.get("objectSid");
            if ((att != null) && (att.get() != null))
             {
                try
                 {
                    byte[] bytearray = (byte[]) att.get();
                    val = binarySidToStringSid(bytearray);
                 }
                catch (Exception ex)
                 {
                    log.debug("Unable to get SID for group : '" + getDn() + "' in Active Directory.");
                 }
             }
        }
        return val;
     }

    /**
     * Builds an "S-" string from the revision byte, the identifier authority and big-endian
     * sub-authorities starting at offset 8; any exception is logged and the text built so far is
     * returned.
     */
    public static final String binarySidToStringSidNew(byte[] byteSID)
     {
        short nbSubAuthority = 0;
        StringBuffer stringSID = new StringBuffer();

        stringSID.append("S-");
        try
         {
            // Add SID revision level
            stringSID.append(byteSID[0]);

            // Byte 1 holds the sub-authority count that drives the loop below.
            nbSubAuthority = byteSID[1];

            // Add SID identifier authority
            if (byteSID[2] == 0x0 && byteSID[3] == 0x0)
             {
                // When bytes 2 and 3 are zero the authority fits in bytes 4 to 7, combined with
                // byte 7 as the lowest.
                long iVal = (byteSID[7] | (byteSID[6] << 8) | (byteSID[5] << 16) | (byteSID[4] << 24));
                stringSID.append('-');
                stringSID.append(iVal);
             }
            else
             {
                String strAuth = String.format("0x{0:x2}{1:x2}{2:x2}{3:x2}{4:x2}{5:x2}", new Object[] { new byte[] {
                        byteSID[2],
                        byteSID[3],
                        byteSID[4],
                        byteSID[5],
                        byteSID[6],
                        byteSID[7] } });
                stringSID.append('-');
                stringSID.append(strAuth);
             }

            // iterate all the SubAuthority
            for (int i = 0; i < nbSubAuthority; ++i)
             {
                int indexAuth = 8 + i * 4;
                long iSubAuth = 0;

                // Each byte is read only if it lies inside the array, so a truncated SID yields
                // partial values instead of an exception.
                if (indexAuth < byteSID.length)
                 {
                    iSubAuth = byteSID[(indexAuth + 0)] << 24;
                 }
                if ((indexAuth + 1) < byteSID.length)
                 {
                    iSubAuth |= byteSID[(indexAuth + 1)] << 16;
                 }
                if ((indexAuth + 2) < byteSID.length)
                 {
                    iSubAuth |= byteSID[(indexAuth + 2)] << 8;
                 }
                if ((indexAuth + 3) < byteSID.length)
                 {
                    iSubAuth |= byteSID[(indexAuth + 3)] << 0;
                 }

                stringSID.append('-');
                stringSID.append(iSubAuth);
             }
         }
        catch (Exception ex)
         {
            log.warn("binarySidToStringSid(byte[] SID) -> " + ex.getMessage(), ex);
         }

        return stringSID.toString();
     }

    /**
     * Converts a binary SID with no bounds checks: too few bytes throw
     * ArrayIndexOutOfBoundsException, which extractSID catches.
     */
    public static final String binarySidToStringSid(byte[] SID)
     {
        String strSID = "";
        strSID = "S";

        long version = SID[0];
        strSID = strSID + "-" + Long.toString(version);

        // The authority is seeded with byte 4, then shifted eight bits and extended with bytes 4
        // to 7 in turn.
        long authority = SID[4];
        for (int i = 0; i < 4; i++)
         {
            authority <<= 8;
            authority += SID[4 + i] & 0xFF;
         }
        strSID = strSID + "-" + Long.toString(authority);

        // The sub-authority count is taken as byte 2 shifted left eight bits plus unsigned byte 1.
        long count = SID[2];

        count <<= 8;
        count += SID[1] & 0xFF;

        for (int j = 0; j < count; j++)
         {
            // Each sub-authority is four little-endian bytes at offset 8 + 4j, read from the
            // highest offset down; bytes 15,00,00,00 in hex at offsets 8 to 11 give 21.
            long rid = SID[11 + j * 4] & 0xFF;
            for (int k = 1; k < 4; k++)
             {
                rid <<= 8;

                rid += SID[11 - k + j * 4] & 0xFF;
             }
            strSID = strSID + "-" + Long.toString(rid);
         }

        return strSID;
     }

    /* (non-Javadoc)
     * @see ch.dunes.login.ldap.LdapElement#initWithProperties(java.util.Properties)
     */
    @Override
    public void initWithProperties(Properties prop)
     {
        super.initWithProperties(prop);
        // Only the group name is read from properties; email, SID and links keep whatever values
        // they already have.
        m_groupName = prop.getProperty(LdapFactory.GROUP_NAME_TAG);
     }

    public void addMemberDN(String dn)
     {
        // The contains check keeps each DN once whatever the insertion path.
        if (m_members.contains(dn) == false)
         {
            m_members.add(dn);
         }
     }

    /* (non-Javadoc)
     * @see ch.dunes.login.ldap.LdapElement#toString()
     */
    @Override
    public String toString()
     {
        // Uses the common name rather than m_groupName.
        return "LDAP-GROUP-['" + getCommonName() + "'] - " + getDistinguishedName();
     }

    /**
     * Returns the group-name attribute, or the CN fallback chosen in init.
     */
    public String getDisplayName()
     {
        return m_groupName;
     }

    /**
     * Returns the live internal collection; adding to it directly skips the matching parent link.
     */
    public Collection<LdapGroup> getSubGroups()
     {
        return m_subGroups;
     }

    public Collection<LdapGroup> getParentGroups()
     {
        return m_parentGroups;
     }

    protected void addParentGroup(LdapGroup grp)
     {
        // The contains check also ends the mutual recursion: a.addSubgroup(b) adds b,
        // b.addParentGroup(a) adds a, and the call back into a finds b already present and stops.
        if (m_parentGroups.contains(grp) == false)
         {
            m_parentGroups.add(grp);
            grp.addSubgroup(this);
         }
     }

    public void addSubgroup(LdapGroup grp)
     {
        if (m_subGroups.contains(grp) == false)
         {
            m_subGroups.add(grp);
            grp.addParentGroup(this);
         }
     }

    @Override
    public boolean isMemberOfGroup(LdapGroup grp)
     {
        // Starts the upward walk with an empty visited list.
        return isMemberOfGroup(new Vector<LdapGroup>(), grp);
     }

    private boolean isMemberOfGroup(Vector<LdapGroup> already, LdapGroup grp)
     {
        // The identity test comes before the visited check, so a group counts as a member of
        // itself.
        if (this.same(grp) == true)
         {
            return true;
         }

        // Marking this group as visited before recursing ends the walk on a cycle such as A parent
        // of B parent of A, which returns false for any unrelated target.
        if (already.contains(this) == true)
         {
            return false;
         }
        already.add(this);

        Collection<LdapGroup> parentGroups = getParentGroups();
        if (parentGroups != null)
         {
            Iterator<LdapGroup> iterator = parentGroups.iterator();
            while (iterator.hasNext())
             {
                if (iterator.next().isMemberOfGroup(already, grp) == true)
                 {
                    return true;
                 }
             }
         }
        return false;
     }

    public String getEmailAddress()
     {
        return m_email;
     }

    /**
     * Stores only the user's DN, without resolving it, exactly as addMemberDN does.
     */
    public void addUser(LdapUser user)
     {
        String dn = user.getDistinguishedName();
        if (m_members.contains(dn) == false)
         {
            m_members.add(dn);
         }
     }

    public Collection<String> getMembers()
     {
        return m_members;
     }

    /**
     * Builds a new collection on each call with one factory lookup per member DN; sub-group DNs
     * resolve to groups and are left out.
     */
    public Collection<LdapUser> getUsers()
     {
        if (m_members == null)
            return null;

        Collection<LdapUser> users = new Vector<LdapUser>();

        for (Iterator iter = m_members.iterator(); iter.hasNext();)
         {
            try
             {
                LdapElement elm = getFactory().findElement(iter.next().toString());
                if ((elm != null) && (elm instanceof LdapUser))
                 {
                    users.add((LdapUser) elm);
                 }
             }
            catch (NamingException e)
             {
                log.warn("Unable to fetch all elements from LDAP : " + e.getMessage() + "[" + e.getClass().getName()
                        + "]");
                log.debug(e, e);
             }
         }
        return users;
     }

    public String getSID()
     {
        return m_sid;
     }

    /**
     * Adds every transitive ancestor to the map keyed by DN; a DN already present is not descended
     * again, which bounds the walk on cycles, and a null map makes this a no-op.
     */
    void findAllGroups(Hashtable<String, LdapGroup> groups)
     {
        Collection<LdapGroup> localGroups = this.getParentGroups();

        if (groups != null)
         {
            for (LdapGroup ldapGroup : localGroups)
             {
                if (groups.get(ldapGroup.getDn()) == null)
                 {
                    groups.put(ldapGroup.getDn(), ldapGroup);
                    ldapGroup.findAllGroups(groups);
                 }
             }
         }
     }
 }
