/*
 * Connects LdapFactory through a Properties set to in-memory UnboundID directories loaded from
 * LDIF resources, then checks login, lookup, caching, searching, group traversal and writes. Both
 * servers start once for the class. Snapshots taken right after the import are restored after
 * every test, so a change made by one test never reaches another. Each test builds its own factory
 * through connect, which binds as the admin account registered on the server.
 */
package ch.dunes.login.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.URI;
import java.util.Collection;
import java.util.Properties;
import java.util.TreeSet;

import javax.naming.ldap.InitialLdapContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ch.dunes.query.DunesQueryResult;
import ch.dunes.stats.CallCollectorItem;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryDirectoryServerSnapshot;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;


/**
 * LdapFactory against two in-memory directories: one laid out like OpenLdap (inetOrgPerson, groupOfNames with
 * member), one like Active Directory (user, group, memberOf, sAMAccountName, objectSid, primaryGroupID) with its
 * schema check off.
 */
public class LdapTest {

	private static final String BASE = "dc=example,dc=com";
	private static final String ALICE = "uid=alice,ou=people," + BASE;
	private static final String BOB = "uid=bob,ou=people," + BASE;
	private static final String STAFF = "cn=staff,ou=groups," + BASE;
	private static final String ADMINS = "cn=admins,ou=groups," + BASE;
	/**
	 * Listed as a member of staff, but never returned among its users.
	 */
	private static final String GONE = "uid=gone,ou=people," + BASE;

	private static final String AD_BASE = "dc=corp,dc=example";
	private static final String USERS = "cn=Users," + AD_BASE;
	private static final String JDOE = "cn=John Doe," + USERS;
	private static final String AD_ADMINS = "cn=Admins," + USERS;
	private static final String OPERATORS = "cn=Operators," + USERS;

	private static InMemoryDirectoryServer openLdapServer;
	private static InMemoryDirectoryServer adServer;
	private static InMemoryDirectoryServerSnapshot openLdapData;
	private static InMemoryDirectoryServerSnapshot adData;

	@BeforeClass
	public static void startServers() throws Exception {
		openLdapServer = startServer(BASE, "openldap.ldif", true);
		// The snapshot is taken after the import, so restoring it brings back exactly the LDIF
		// contents.
		openLdapData = openLdapServer.createSnapshot();
		adServer = startServer(AD_BASE, "ad.ldif", false);
		adData = adServer.createSnapshot();
	}

	@AfterClass
	public static void stopServers() {
		openLdapServer.shutDown(true);
		adServer.shutDown(true);
	}

	@After
	public void reset() {
		// This undoes the mail change, the description writes and the created group made by the
		// tests.
		openLdapServer.restoreSnapshot(openLdapData);
		adServer.restoreSnapshot(adData);
	}

	/** Starts a directory on 127.0.0.1 holding the LDIF, with the bind account cn=admin,base / admin-pw. */
	private static InMemoryDirectoryServer startServer(String base, String ldif, boolean schema) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
		config.addAdditionalBindCredentials("cn=admin," + base, "admin-pw");
		// Port 0 lets the system pick a free port, which the tests read back with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		// Setting the schema to null is what turns schema checking off for the AD-like server.
		if (!schema)
			config.setSchema(null);
		InMemoryDirectoryServer s = new InMemoryDirectoryServer(config);
		// The true flag clears any existing entries before the LDIF is added.
		s.importFromLDIF(true, new LDIFReader(LdapTest.class.getResourceAsStream(ldif)));
		s.startListening();
		return s;
	}

	private static LdapFactory connect(int port, String base, String software) throws Exception {
		Properties props = new Properties();
		// The base DN travels as the path of the URL.
		props.setProperty("ch.dunes.ldap.url", "ldap://127.0.0.1:" + port + "/" + base);
		// The server only accepts "cn=admin," plus the base, so the bind succeeds only once %base
		// is replaced by that base.
		props.setProperty("ch.dunes.ldap.principal", "cn=admin,%base");
		props.setProperty("ch.dunes.ldap.password", "admin-pw");
		props.setProperty("ch.dunes.ldap.ldap-software", software);
		return (LdapFactory) LdapFactory.connect(props);
	}

	private static Collection<String> dns(Collection<? extends LdapElement> elements) {
		// A case-insensitive sorted set lets DN sets be compared without regard to order or case,
		// so "CN=Auditors" equals "cn=Auditors".
		Collection<String> dns = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (LdapElement element : elements)
			dns.add(element.getDistinguishedName());
		return dns;
	}

	private static Collection<String> dns(String... dns) {
		Collection<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (String dn : dns)
			set.add(dn);
		return set;
	}

	private LdapFactory openLdap() throws Exception {
		return connect(openLdapServer.getListenPort(), BASE, "OpenLdap");
	}

	private LdapFactory activeDirectory() throws Exception {
		return connect(adServer.getListenPort(), AD_BASE, "Active Directory");
	}

	@Test
	public void openLdapLoginUserGivesTheUserAndRefusesBadLogins() throws Exception {
		LdapFactory factory = openLdap();
		// Only calls made between beginCollection and endCollection are recorded, so the login is
		// the timed call looked for below.
		LdapFactory.collector.beginCollection();
		LdapUser alice = factory.loginUser("alice", "alice-pw".toCharArray());
		LdapFactory.collector.endCollection();
		Collection<String> timed = new TreeSet<String>();
		for (CallCollectorItem item : LdapFactory.collector.getCollectedItems())
			timed.add(item.getAction());
		assertTrue(timed.toString(), timed.contains("LdapFactory.loginUser()"));
		assertEquals(ALICE, alice.getDistinguishedName());
		assertEquals("Alice M.", alice.getDisplayName());
		assertEquals("alice", alice.getId());
		assertEquals("alice@example.com", alice.getEmailAddress());
		assertEquals(dns(STAFF), dns(alice.getGroups()));

		// A wrong password, an unknown user and an empty password must all fail. The empty one
		// matters because LDAP treats a simple bind with an empty password as unauthenticated
		// rather than as a failed login.
		String[][] refused = { { "alice", "wrong" }, { "nobody", "alice-pw" }, { "alice", "" } };
		for (String[] login : refused) {
			try {
				factory.loginUser(login[0], login[1].toCharArray());
				fail(login[0] + "/" + login[1]);
			} catch (LdapAuthenticationException expected) {
			}
		}
	}

	@Test
	public void openLdapFindElementGivesTheTypeOfTheEntry() throws Exception {
		LdapFactory factory = openLdap();
		LdapDomain domain = factory.getRootDomain();
		assertEquals("example", domain.getName());
		// The root domain is cached, so a second call gives the same object.
		assertSame(domain, factory.getRootDomain());
		// findElement returns a subtype chosen by the kind of entry, so these casts check that
		// choice.
		assertEquals("people", ((LdapOrganizationalUnit) factory.findElement("ou=people," + BASE)).getName());
		assertEquals("printer", ((LdapElementGeneric) factory.findElement("cn=printer," + BASE)).getName());
		assertEquals("Bob Keller", factory.findUser(BOB).getCommonName());
		assertEquals("admins", factory.findGroup(ADMINS).getDisplayName());
	}

	@Test
	public void openLdapReloadElementAndInvalidateReadTheDirectoryAgain() throws Exception {
		LdapFactory factory = openLdap();
		LdapUser bob = factory.findUser(BOB);
		openLdapServer.modify("dn: " + BOB, "changetype: modify", "replace: mail", "mail: robert@example.com");
		// The cached object comes back unchanged and still holds the old mail until it is
		// reloaded.
		assertSame(bob, factory.findUser(BOB));
		assertEquals("bob@example.com", bob.getEmailAddress());

		factory.reloadElement(bob);
		assertEquals("robert@example.com", bob.getEmailAddress());

		// invalidate drops the cache, so the next lookup builds a new object.
		factory.invalidate();
		assertNotSame(bob, factory.findUser(BOB));
	}

	@Test
	public void openLdapSearchElementsWithTheHelperQueries() throws Exception {
		LdapFactory factory = openLdap();
		// Null text matches every user, and -1 sets no limit.
		DunesQueryResult users = factory.searchElements(LdapHelper.createLdapUserQuery(null, -1));
		assertEquals(dns(ALICE, BOB), dns(users.getElements()));
		assertEquals(2, users.getTotalCount());
		assertFalse(users.isPartialResult());

		assertEquals(dns(BOB), dns(factory.searchElements(LdapHelper.createLdapUserQuery("bo", -1)).getElements()));
		// A raw filter built from the factory's group class and member attribute finds the groups
		// that list BOB.
		String custom = "(&(objectClass=" + LdapFactory.GENERIC_GROUP_OBJECT_CLASS + ")(" + LdapFactory.GENERIC_MEMBER_TAG + "=" + BOB + "))";
		assertEquals(dns(ADMINS), dns(factory.searchElements(LdapHelper.createCustomLdapQuery(custom, -1)).getElements()));

		// A limit of 1 against two users returns one element and marks the result partial.
		DunesQueryResult limited = factory.searchElements(LdapHelper.createLdapUserQuery(null, 1));
		assertEquals(1, limited.getElements().size());
		assertTrue(limited.isPartialResult());
	}

	@Test
	public void openLdapGroupsAreFollowedThroughMember() throws Exception {
		LdapFactory factory = openLdap();
		LdapGroup staff = factory.findGroup(STAFF);
		// staff lists ALICE, ADMINS and GONE as members. getSubGroups keeps only the groups and
		// getUsers only the existing users, so GONE appears in neither.
		assertEquals(dns(ADMINS), dns(staff.getSubGroups()));
		assertEquals(dns(ALICE, ADMINS, GONE), dns(staff.getMembers().toArray(new String[0])));
		assertEquals(dns(ALICE), dns(staff.getUsers()));

		LdapUser bob = factory.findUser(BOB);
		assertEquals(dns(ADMINS), dns(bob.getGroups()));
		// getAllGroups follows parents upward: BOB is in admins, and admins is in staff.
		assertEquals(dns(ADMINS, STAFF), dns(bob.getAllGroups()));
		assertEquals(dns(STAFF), dns(factory.findGroup(ADMINS).getParentGroups()));
		// Membership counts through nested groups, while ALICE, who is in staff only, is not in
		// admins.
		assertTrue(bob.isMemberOfGroup(staff));
		assertFalse(factory.findUser(ALICE).isMemberOfGroup(factory.findGroup(ADMINS)));
	}

	@Test
	public void openLdapSetAttributeAddsThenReplaces() throws Exception {
		LdapFactory factory = openLdap();
		LdapUser alice = factory.findUser(ALICE);
		// Each retained context is released in finally, even when an assertion fails.
		InitialLdapContext context = factory.retainLdapContext();
		try {
			assertEquals(null, factory.getAttribute(alice, "description", context));
			// The first call adds the missing attribute. The second replaces it, so only "second"
			// remains.
			factory.setAttribute(alice, "description", "first", context);
			factory.setAttribute(alice, "description", "second", context);
			assertEquals("second", factory.getAttribute(alice, "description", context));
		} finally {
			factory.releaseLdapContext(context);
		}
		// The value is checked on the server itself, not through the factory.
		assertEquals("second", openLdapServer.getEntry(ALICE).getAttributeValue("description"));
	}

	@Test
	public void openLdapHasUsersOnlyOnALiveServer() throws Exception {
		assertTrue(openLdap().hasUsers());
		// The server is started only to obtain a port and is then shut down, so the factory points
		// at a port with no listener. There, connect does not fail and hasUsers reports false.
		InMemoryDirectoryServer stopped = startServer(BASE, "openldap.ldif", true);
		int port = stopped.getListenPort();
		stopped.shutDown(true);
		reset();
		assertFalse(connect(port, BASE, "OpenLdap").hasUsers());
	}

	@Test
	public void twoHostUrlGivesTwoUris() throws Exception {
		Properties props = new Properties();
		// The URL property may hold several space-separated URLs.
		props.setProperty("ch.dunes.ldap.url", "ldap://127.0.0.1:1389/dc=a%20b,dc=com ldap://127.0.0.1:2389/dc=a%20b,dc=com");
		// Built directly rather than through connect, so only the URLs are parsed here.
		LdapFactory factory = new LdapFactory(props);
		assertEquals(2, factory.getLdapUri().length);
		assertEquals(2389, factory.getLdapUri()[1].getPort());
		// getPath decodes %20 to a space, and substring(1) drops the leading slash.
		assertEquals("dc=a b,dc=com", factory.getLdapUri()[1].getPath().substring(1));
		String[] hosts = factory.getLdapHosts("ldap://h1:389/dc=x ldap://h2:389/dc=x");
		assertEquals("ldap://h1:389/dc=x", hosts[0]);
		assertEquals("ldap://h2:389/dc=x", hosts[1]);
	}

	@Test
	public void elementUriKeepsTheOuAndDcParts() throws Exception {
		URI uri = new URI("ldap://127.0.0.1:389/cn=Alice,ou=people," + BASE);
		// The element's first part, cn=Alice, is dropped, leaving the entry that contains it.
		assertEquals("ldap://127.0.0.1:389/ou=people," + BASE, LdapHelper.getConnectionInformationForElementUri(uri).ldapUri.toString());
	}

	@Test
	public void adLoginUserTakesAccountPrincipalAndDomainAccount() throws Exception {
		LdapFactory factory = activeDirectory();
		// The account name, the user principal name and the DOMAIN\account form must all find the
		// same user.
		for (String login : new String[] { "jdoe", "jdoe@corp.example", "CORP\\jdoe" }) {
			LdapUser user = factory.loginUser(login, "jdoe-pw".toCharArray());
			assertEquals(JDOE, user.getDistinguishedName());
			assertEquals("John D.", user.getDisplayName());
			assertEquals("jdoe", user.getId());
			assertEquals("jdoe@corp.example", user.getEmailAddress());
			assertEquals(dns(AD_ADMINS), dns(user.getGroups()));
		}
	}

	@Test
	public void adFindElementGivesDomainAndContainer() throws Exception {
		LdapFactory factory = activeDirectory();
		assertEquals("corp", factory.getRootDomain().getName());
		assertEquals("Users", ((LdapElementGeneric) factory.findElement(USERS)).getName());
	}

	@Test
	public void adSearchElementsLeavesComputersOut() throws Exception {
		LdapFactory factory = activeDirectory();
		assertEquals(dns(JDOE), dns(factory.searchElements(LdapHelper.createLdapUserQuery(null, -1)).getElements()));
		assertEquals(dns(AD_ADMINS), dns(factory.searchElements(LdapHelper.createLdapGroupQuery("adm", -1)).getElements()));
		// The "Us" text matches the Users container by prefix, and a computer entry must not
		// appear.
		assertEquals(dns(USERS), dns(factory.searchElements(LdapHelper.createContainerElementQuery("Us", -1)).getElements()));
		assertEquals(dns("ou=Sales," + AD_BASE),
				dns(factory.searchElements(LdapHelper.createLdapElementQuery("organizationalUnit", "Sa", -1)).getElements()));
	}

	@Test
	public void adGroupsAreFollowedThroughMemberOfMemberAndPrimaryGroup() throws Exception {
		LdapFactory factory = activeDirectory();
		LdapGroup operators = factory.findGroup(OPERATORS);
		assertEquals(dns(AD_ADMINS), dns(operators.getSubGroups()));

		LdapUser jdoe = factory.findUser(JDOE);
		// getGroups gave only Admins, and getAllGroups adds Operators through Admins.
		assertEquals(dns(AD_ADMINS, OPERATORS), dns(jdoe.getAllGroups()));
		assertTrue(jdoe.isMemberOfGroup(operators));

		LdapGroup domainUsers = factory.findGroup("cn=Domain Users," + USERS);
		// The SID ends in 513, the relative id that an Active Directory user's primaryGroupID
		// refers to. That link makes jdoe a member even though the group does not list him.
		assertEquals("S-1-5-21-1-2-3-513", domainUsers.getSID());
		assertTrue(jdoe.isMemberOfGroup(domainUsers));
		// Admins has no such link to Domain Users, so it is not a member.
		assertFalse(factory.findGroup(AD_ADMINS).isMemberOfGroup(domainUsers));
	}

	@Test
	public void adCreateWindowsGroupAddsASecurityGroup() throws Exception {
		LdapGroup group = activeDirectory().createWindowsGroup("Auditors", "Read only");
		// The group is created directly under the base, and its DN comes back with an uppercase
		// CN.
		assertEquals("CN=Auditors," + AD_BASE, group.getDistinguishedName());
		assertEquals("Auditors", group.getDisplayName());
		// groupType is read back from the stored entry as decimal text.
		assertEquals("-2147483646", adServer.getEntry("cn=Auditors," + AD_BASE).getAttributeValue("groupType"));
	}
}
