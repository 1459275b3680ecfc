package ch.dunes.login.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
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

import net.sf.ehcache.CacheManager;

/**
 * LdapFactory against an in-memory directory laid out like OpenLdap (inetOrgPerson, groupOfNames with member).
 */
public class LdapOpenLdapTest {

	private static final String BASE = "dc=example,dc=com";
	private static final String ALICE = "uid=alice,ou=people," + BASE;
	private static final String BOB = "uid=bob,ou=people," + BASE;
	private static final String STAFF = "cn=staff,ou=groups," + BASE;
	private static final String ADMINS = "cn=admins,ou=groups," + BASE;
	private static final String GONE = "uid=gone,ou=people," + BASE;

	private static InMemoryDirectoryServer server;
	private static InMemoryDirectoryServerSnapshot snapshot;

	@BeforeClass
	public static void startServer() throws Exception {
		server = startServer(BASE, "openldap.ldif", true);
		snapshot = server.createSnapshot();
	}

	@AfterClass
	public static void stopServer() {
		server.shutDown(true);
	}

	@After
	public void reset() {
		server.restoreSnapshot(snapshot);
		dropCache();
	}

	/** Starts a directory on 127.0.0.1 holding the LDIF, with the bind account cn=admin,base / admin-pw. */
	static InMemoryDirectoryServer startServer(String base, String ldif, boolean schema) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
		config.addAdditionalBindCredentials("cn=admin," + base, "admin-pw");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		if (!schema)
			config.setSchema(null);
		InMemoryDirectoryServer s = new InMemoryDirectoryServer(config);
		s.importFromLDIF(true, new LDIFReader(LdapOpenLdapTest.class.getResourceAsStream(ldif)));
		s.startListening();
		return s;
	}

	static LdapFactory connect(int port, String base, String software) throws Exception {
		Properties props = new Properties();
		props.setProperty("ch.dunes.ldap.url", "ldap://127.0.0.1:" + port + "/" + base);
		props.setProperty("ch.dunes.ldap.principal", "cn=admin,%base");
		props.setProperty("ch.dunes.ldap.password", "admin-pw");
		props.setProperty("ch.dunes.ldap.ldap-software", software);
		return (LdapFactory) LdapFactory.connect(props);
	}

	/** Each factory makes its own element cache; only one unnamed cache manager may live at a time. */
	static void dropCache() {
		for (CacheManager manager : CacheManager.ALL_CACHE_MANAGERS)
			if (manager.cacheExists(LdapFactory.LDAP_CACHE_NAME_USERS))
				manager.shutdown();
	}

	static Collection<String> dns(Collection<? extends LdapElement> elements) {
		Collection<String> dns = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (LdapElement element : elements)
			dns.add(element.getDistinguishedName());
		return dns;
	}

	static Collection<String> dns(String... dns) {
		Collection<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (String dn : dns)
			set.add(dn);
		return set;
	}

	private LdapFactory connect() throws Exception {
		return connect(server.getListenPort(), BASE, "OpenLdap");
	}

	@Test
	public void loginUserGivesTheUserAndRefusesBadLogins() throws Exception {
		LdapFactory factory = connect();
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
	public void findElementGivesTheTypeOfTheEntry() throws Exception {
		LdapFactory factory = connect();
		LdapDomain domain = factory.getRootDomain();
		assertEquals("example", domain.getName());
		assertSame(domain, factory.getRootDomain());
		assertEquals("people", ((LdapOrganizationalUnit) factory.findElement("ou=people," + BASE)).getName());
		assertEquals("printer", ((LdapElementGeneric) factory.findElement("cn=printer," + BASE)).getName());
		assertEquals("Bob Keller", factory.findUser(BOB).getCommonName());
		assertEquals("admins", factory.findGroup(ADMINS).getDisplayName());
	}

	@Test
	public void reloadElementAndInvalidateReadTheDirectoryAgain() throws Exception {
		LdapFactory factory = connect();
		LdapUser bob = factory.findUser(BOB);
		server.modify("dn: " + BOB, "changetype: modify", "replace: mail", "mail: robert@example.com");
		assertSame(bob, factory.findUser(BOB));
		assertEquals("bob@example.com", bob.getEmailAddress());

		factory.reloadElement(bob);
		assertEquals("robert@example.com", bob.getEmailAddress());

		factory.invalidate();
		assertNotSame(bob, factory.findUser(BOB));
	}

	@Test
	public void searchElementsWithTheHelperQueries() throws Exception {
		LdapFactory factory = connect();
		DunesQueryResult users = factory.searchElements(LdapHelper.createLdapUserQuery(null, -1));
		assertEquals(dns(ALICE, BOB), dns(users.getElements()));
		assertEquals(2, users.getTotalCount());
		assertFalse(users.isPartialResult());

		assertEquals(dns(BOB), dns(factory.searchElements(LdapHelper.createLdapUserQuery("bo", -1)).getElements()));
		String custom = "(&(objectClass=" + LdapFactory.GENERIC_GROUP_OBJECT_CLASS + ")(" + LdapFactory.GENERIC_MEMBER_TAG + "=" + BOB + "))";
		assertEquals(dns(ADMINS), dns(factory.searchElements(LdapHelper.createCustomLdapQuery(custom, -1)).getElements()));

		DunesQueryResult limited = factory.searchElements(LdapHelper.createLdapUserQuery(null, 1));
		assertEquals(1, limited.getElements().size());
		assertTrue(limited.isPartialResult());
	}

	@Test
	public void groupsAreFollowedThroughMember() throws Exception {
		LdapFactory factory = connect();
		LdapGroup staff = factory.findGroup(STAFF);
		assertEquals(dns(ADMINS), dns(staff.getSubGroups()));
		assertEquals(dns(ALICE, ADMINS, GONE), dns(staff.getMembers().toArray(new String[0])));
		assertEquals(dns(ALICE), dns(staff.getUsers()));

		LdapUser bob = factory.findUser(BOB);
		assertEquals(dns(ADMINS), dns(bob.getGroups()));
		assertEquals(dns(ADMINS, STAFF), dns(bob.getAllGroups()));
		assertEquals(dns(STAFF), dns(factory.findGroup(ADMINS).getParentGroups()));
		assertTrue(bob.isMemberOfGroup(staff));
		assertFalse(factory.findUser(ALICE).isMemberOfGroup(factory.findGroup(ADMINS)));
	}

	@Test
	public void setAttributeAddsThenReplaces() throws Exception {
		LdapFactory factory = connect();
		LdapUser alice = factory.findUser(ALICE);
		InitialLdapContext context = factory.retainLdapContext();
		try {
			assertEquals(null, factory.getAttribute(alice, "description", context));
			factory.setAttribute(alice, "description", "first", context);
			factory.setAttribute(alice, "description", "second", context);
			assertEquals("second", factory.getAttribute(alice, "description", context));
		} finally {
			factory.releaseLdapContext(context);
		}
		assertEquals("second", server.getEntry(ALICE).getAttributeValue("description"));
	}

	@Test
	public void hasUsersOnlyOnALiveServer() throws Exception {
		assertTrue(connect().hasUsers());
		InMemoryDirectoryServer stopped = startServer(BASE, "openldap.ldif", true);
		int port = stopped.getListenPort();
		stopped.shutDown(true);
		dropCache();
		assertFalse(connect(port, BASE, "OpenLdap").hasUsers());
	}

	@Test
	public void twoHostUrlGivesTwoUris() throws Exception {
		Properties props = new Properties();
		props.setProperty("ch.dunes.ldap.url", "ldap://127.0.0.1:1389/dc=a%20b,dc=com ldap://127.0.0.1:2389/dc=a%20b,dc=com");
		LdapFactory factory = new LdapFactory(props);
		assertEquals(2, factory.getLdapUri().length);
		assertEquals(2389, factory.getLdapUri()[1].getPort());
		assertEquals("dc=a b,dc=com", factory.getLdapUri()[1].getPath().substring(1));
		String[] hosts = factory.getLdapHosts("ldap://h1:389/dc=x ldap://h2:389/dc=x");
		assertEquals("ldap://h1:389/dc=x", hosts[0]);
		assertEquals("ldap://h2:389/dc=x", hosts[1]);
	}
}
