package ch.dunes.login.ldap;

import static ch.dunes.login.ldap.LdapOpenLdapTest.dns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerSnapshot;

/**
 * LdapFactory against an in-memory directory laid out like Active Directory (user, group, memberOf,
 * sAMAccountName, objectSid, primaryGroupID), its schema check off.
 */
public class LdapActiveDirectoryTest {

	private static final String BASE = "dc=corp,dc=example";
	private static final String USERS = "cn=Users," + BASE;
	private static final String JDOE = "cn=John Doe," + USERS;
	private static final String ADMINS = "cn=Admins," + USERS;
	private static final String OPERATORS = "cn=Operators," + USERS;

	private static InMemoryDirectoryServer server;
	private static InMemoryDirectoryServerSnapshot snapshot;

	@BeforeClass
	public static void startServer() throws Exception {
		server = LdapOpenLdapTest.startServer(BASE, "ad.ldif", false);
		snapshot = server.createSnapshot();
	}

	@AfterClass
	public static void stopServer() {
		server.shutDown(true);
	}

	@After
	public void reset() {
		server.restoreSnapshot(snapshot);
		LdapOpenLdapTest.dropCache();
	}

	private LdapFactory connect() throws Exception {
		return LdapOpenLdapTest.connect(server.getListenPort(), BASE, "Active Directory");
	}

	@Test
	public void loginUserTakesAccountPrincipalAndDomainAccount() throws Exception {
		LdapFactory factory = connect();
		for (String login : new String[] { "jdoe", "jdoe@corp.example", "CORP\\jdoe" }) {
			LdapUser user = factory.loginUser(login, "jdoe-pw".toCharArray());
			assertEquals(JDOE, user.getDistinguishedName());
			assertEquals("John D.", user.getDisplayName());
			assertEquals("jdoe", user.getId());
			assertEquals("jdoe@corp.example", user.getEmailAddress());
			assertEquals(dns(ADMINS), dns(user.getGroups()));
		}
	}

	@Test
	public void findElementGivesDomainAndContainer() throws Exception {
		LdapFactory factory = connect();
		assertEquals("corp", factory.getRootDomain().getName());
		assertEquals("Users", ((LdapElementGeneric) factory.findElement(USERS)).getName());
	}

	@Test
	public void searchElementsLeavesComputersOut() throws Exception {
		LdapFactory factory = connect();
		assertEquals(dns(JDOE), dns(factory.searchElements(LdapHelper.createLdapUserQuery(null, -1)).getElements()));
		assertEquals(dns(ADMINS), dns(factory.searchElements(LdapHelper.createLdapGroupQuery("adm", -1)).getElements()));
		assertEquals(dns(USERS), dns(factory.searchElements(LdapHelper.createContainerElementQuery("Us", -1)).getElements()));
		assertEquals(dns("ou=Sales," + BASE),
				dns(factory.searchElements(LdapHelper.createLdapElementQuery("organizationalUnit", "Sa", -1)).getElements()));
	}

	@Test
	public void groupsAreFollowedThroughMemberOfMemberAndPrimaryGroup() throws Exception {
		LdapFactory factory = connect();
		LdapGroup operators = factory.findGroup(OPERATORS);
		assertEquals(dns(ADMINS), dns(operators.getSubGroups()));

		LdapUser jdoe = factory.findUser(JDOE);
		assertEquals(dns(ADMINS, OPERATORS), dns(jdoe.getAllGroups()));
		assertTrue(jdoe.isMemberOfGroup(operators));

		LdapGroup domainUsers = factory.findGroup("cn=Domain Users," + USERS);
		assertEquals("S-1-5-21-1-2-3-513", domainUsers.getSID());
		assertTrue(jdoe.isMemberOfGroup(domainUsers));
		assertFalse(factory.findGroup(ADMINS).isMemberOfGroup(domainUsers));
	}

	@Test
	public void createWindowsGroupAddsASecurityGroup() throws Exception {
		LdapGroup group = connect().createWindowsGroup("Auditors", "Read only");
		assertEquals("CN=Auditors," + BASE, group.getDistinguishedName());
		assertEquals("Auditors", group.getDisplayName());
		assertEquals("-2147483646", server.getEntry("cn=Auditors," + BASE).getAttributeValue("groupType"));
	}
}
