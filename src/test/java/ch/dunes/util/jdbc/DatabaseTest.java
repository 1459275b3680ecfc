/*
 * Tests the JDBC helpers against the embedded Derby database that DerbyDbConfigureRule provides,
 * with its schema and one encryption key already installed. Datasource settings are read from
 * properties, maps, XML streams and files, then saved and read back. Both connection classes are
 * taken through open, reuse and close. JdbcKeystore rows are saved against checksums, listed and
 * deleted. HibernateConfigurationOverwrite merges an XML properties file with the current
 * datasource settings and picks a dialect from the JDBC URL.
 */
package ch.dunes.util.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.crypto.ChecksumMismatchException;
import ch.dunes.crypto.KeyStoreDatasource;
import ch.dunes.crypto.jdbc.JdbcKeystore;
import ch.dunes.util.CipherUtils;
import ch.dunes.util.EncryptHelperFileSystem;
import ch.dunes.util.PasswordEncryptorJdbc;
import ch.dunes.util.db.HibernateConfigurationOverwrite;
import ch.dunes.vso.db.DatabaseException;
import com.vmware.o11n.test.rules.DerbyDbConfigureRule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseTest {

	private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

	@Rule
	public DerbyDbConfigureRule db = new DerbyDbConfigureRule();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a connection from the default settings, which point at the rule's Derby database;
	 * every caller closes it in a finally block so later tests start without an open transaction.
	 */
	private DatasourceConnection connect() throws IOException {
		return new DatasourceConnectionFromDsInfo(DatasourceConnectionUtil.getDefaultDatasourceInformation());
	}

	/**
	 * Checks all four fields, so a wrong value in any of them shows which one differs.
	 */
	private static void assertInfo(DatasourceInformation info, String driver, String url, String user, String password) {
		assertEquals(driver, info.getDriver());
		assertEquals(url, info.getUrl());
		assertEquals(user, info.getUser());
		assertEquals(password, info.getPassword());
	}

	@Test
	public void readsDatasourceSettingsInEveryForm() throws Exception {
		// With nothing saved yet, the defaults are the Derby embedded driver, the rule's URL, user
		// "sa" and an empty password.
		assertInfo(DatasourceConnectionUtil.getDefaultDatasourceInformation(), DRIVER, db.getDbUrl(), "sa", "");

		Properties props = DatasourceConnectionUtil.getProperties();
		// A plain password property is returned as it stands, with no decoding.
		props.setProperty(DatasourceConnectionUtil.DB_VCO_PASSWORD_PROP, "clear");
		assertEquals("clear", DatasourceConnectionUtil.getDatasourceInformation(props).getPassword());

		Map<String, String> map = new HashMap<>();
		map.put(DatasourceConnectionUtil.DB_VCO_URL_PROP, "jdbc:oracle:thin:@h:1521:db");
		// The encoded property is decrypted on read, so encrypting "secret" here gives "secret"
		// back.
		map.put(DatasourceConnectionUtil.DB_VCO_ENCODED_PASSWORD_PROP, EncryptHelperFileSystem.encrypt("secret"));
		assertEquals("secret", DatasourceConnectionUtil.getDatasourceInformation(map).getPassword());
		// A value left as an unresolved ${...} placeholder gives a null password, not the literal
		// text.
		map.put(DatasourceConnectionUtil.DB_VCO_ENCODED_PASSWORD_PROP, "${vco.db.password}");
		assertNull(DatasourceConnectionUtil.getDatasourceInformation(map).getPassword());

		// The XML form takes the URL, driver, user and encrypted password from the
		// local-tx-datasource element, and the password comes back decrypted as "pw".
		String xml = "<?xml version=\"1.0\"?><datasources><local-tx-datasource>"
				+ "<connection-url>jdbc:derby:memory:x</connection-url><driver-class>" + DRIVER + "</driver-class>"
				+ "<user-name>app</user-name><password>" + EncryptHelperFileSystem.encrypt("pw") + "</password>"
				+ "</local-tx-datasource></datasources>";
		assertInfo(DatasourceConnectionUtil.getDatasourceInformation(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))),
				DRIVER, "jdbc:derby:memory:x", "app", "pw");
	}

	@Test
	public void savedSettingsReadBackEqual() throws Exception {
		DatasourceInformation info = new DatasourceInformation("org.postgresql.Driver", "jdbc:postgresql://h/db", "u", "p");
		// Saving encodes the password with the new encryption prefix and writes a Hibernate
		// dialect derived from the URL, PostgreSQL here.
		DatasourceConnectionUtil.saveDatasourceInformation(info, null);

		Properties saved = DatasourceConnectionUtil.getProperties();
		assertTrue(saved.getProperty(DatasourceConnectionUtil.DB_VCO_ENCODED_PASSWORD_PROP).startsWith(EncryptHelperFileSystem.NEW_ENCRYPTION_PREFIX));
		assertEquals("org.hibernate.dialect.PostgreSQLDialect", saved.getProperty(DatasourceConnectionUtil.DB_VCO_HIBERNATE_DIALECT));
		assertInfo(DatasourceConnectionUtil.getDefaultDatasourceInformation(), "org.postgresql.Driver", "jdbc:postgresql://h/db", "u", "p");
	}

	@Test
	public void connectionsFromSettingsAndDsFile() throws Exception {
		File dsFile = tmp.newFile("test-ds.xml");
		FileUtils.writeStringToFile(dsFile, "<datasources><local-tx-datasource><connection-url>" + db.getDbUrl()
				+ "</connection-url><driver-class>" + DRIVER + "</driver-class><user-name>sa</user-name>"
				+ "<password>${test.ds.password}</password></local-tx-datasource></datasources>", StandardCharsets.UTF_8);
		DatasourceInformation fileInfo;
		// The file's password is a placeholder resolved from system properties. The value is
		// cleared in finally so no other test sees it, and the later assertion shows it was
		// captured when the object was built.
		System.setProperty("test.ds.password", "pw");
		try {
			fileInfo = new DatasourceInformation(dsFile.getAbsolutePath());
		} finally {
			System.clearProperty("test.ds.password");
		}
		assertInfo(fileInfo, DRIVER, db.getDbUrl(), "sa", "pw");

		// Both connection kinds must follow the same lifecycle.
		for (DatasourceConnection ds : new DatasourceConnection[] { connect(), new DatasourceConnectionFromXmlFile(fileInfo) }) {
			// Neither kind is valid until the first getConnection. Repeat calls return the same
			// Connection, whose own auto-commit is off while the wrapper reports auto-commit as
			// true.
			assertFalse(ds.isValid());
			Connection con = ds.getConnection();
			assertTrue(ds.isValid());
			assertSame(con, ds.getConnection());
			assertFalse(con.getAutoCommit());
			assertTrue(ds.isAutoCommit());
			// Exactly one row is expected: the key the rule stored.
			try (ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM VMO_PasswordEncryptor")) {
				assertTrue(rs.next());
				assertEquals(1, rs.getInt(1));
			}
			// a transaction is open: close puts auto-commit back, so the connection closes
			ds.close();
			assertTrue(con.isClosed());
			assertFalse(ds.isValid());
		}
	}

	@Test
	public void wrongDriverGivesDatasourceException() {
		// An unknown driver class and a null driver must both fail with DatasourceException, not
		// with a raw driver error.
		DatasourceInformation wrong = new DatasourceInformation("no.such.Driver", db.getDbUrl(), "sa", "");
		DatasourceConnection[] connections = { new DatasourceConnectionFromDsInfo(wrong), new DatasourceConnectionFromXmlFile(wrong),
				new DatasourceConnectionFromDsInfo(new DatasourceInformation(null, db.getDbUrl(), "sa", "")) };
		for (DatasourceConnection ds : connections) {
			try {
				ds.getConnection();
				fail("connected with " + ds);
			} catch (DatasourceException expected) {
				// refused
			}
		}
	}

	@Test
	public void schemaAndKeyAreInstalledOnce() throws Exception {
		// The rule has already installed the schema, so installing it again throws
		// DatabaseException.
		try {
			db.initializeDbSchema();
			fail("schema installed twice");
		} catch (DatabaseException expected) {
			// tables exist
		}
		DatasourceConnection ds = connect();
		try {
			PasswordEncryptorJdbc keys = new PasswordEncryptorJdbc(ds);
			try {
				// A second key is refused with IOException, and readKey still returns the key the
				// rule stored.
				keys.writeKey(CipherUtils.generateKey());
				fail("a second key was stored");
			} catch (IOException expected) {
				// key exists
			}
			assertArrayEquals(db.getEncKey(), keys.readKey());
		} finally {
			ds.close();
		}
	}

	@Test
	public void jdbcKeystoreSavesLoadsListsAndDeletes() throws Exception {
		DatasourceConnection ds = connect();
		try {
			JdbcKeystore store = new JdbcKeystore(ds);
			assertFalse(store.keyStoreExists());
			byte[] big = CipherUtils.generateKey();
			// Arrays.copyOf pads the key with zeros up to 25 KiB, so a large blob is checked to
			// round-trip unchanged.
			big = Arrays.copyOf(big, 25 * 1024);
			// The one-argument save writes to the default selection; the later switch to the
			// package-signing id and name loads these bytes back.
			store.saveKeyStore(big);
			store.setSelector("id-2", "second");
			// A first save under a selector expects no checksum (null). Each later save names the
			// checksum it replaces, "c1" here, and records the new one, "c2".
			store.saveKeyStore(new byte[] { 1, 2 }, null, "c1");
			store.saveKeyStore(new byte[] { 3 }, "c1", "c2");

			// Two entries are listed: the package-signing keystore and "second". The reported
			// version is the last checksum written.
			assertEquals(2, store.listKeystores().size());
			assertTrue(store.keystoreNameExists());
			assertEquals("second", store.getKeyStoreName());
			assertEquals("c2", store.getKeyStoreVersion());
			KeyStoreDatasource.Keystore loaded = store.loadKeyStore();
			assertArrayEquals(new byte[] { 3 }, loaded.ks);
			assertEquals("c2", loaded.checksum);

			// Delete removes only the selected keystore; the package-signing entry is still there
			// afterwards.
			store.deleteKeystore();
			assertFalse(store.keyStoreExists());
			assertNull(store.loadKeyStore());

			store.setSelector(JdbcKeystore.PACKAGE_SIGNING_KEYSTORE_ID, JdbcKeystore.PACKAGE_SIGNING_KEYSTORE_NAME);
			assertArrayEquals(big, store.loadKeyStore().ks);
			KeyStoreDatasource.Metadata left = store.listKeystores().get(0);
			assertEquals(JdbcKeystore.PACKAGE_SIGNING_KEYSTORE_NAME, left.name);
		} finally {
			ds.close();
		}
		try {
			// Nothing is created at this in-memory Derby URL, so connecting fails and
			// deleteKeystore reports it as a RuntimeException.
			new JdbcKeystore(new DatasourceConnectionFromDsInfo(new DatasourceInformation(DRIVER, "jdbc:derby:memory:none", "sa", ""))).deleteKeystore();
			fail("deleted without a database");
		} catch (RuntimeException expected) {
			// reported
		}
	}

	@Test
	public void staleChecksumIsRefused() throws Exception {
		DatasourceConnection ds = connect();
		try {
			JdbcKeystore store = new JdbcKeystore(ds);
			// Saving with the old checksum "c1" after the row has moved on to "c2" throws
			// ChecksumMismatchException and leaves the stored bytes as {2}.
			store.saveKeyStore(new byte[] { 1 }, null, "c1");
			store.saveKeyStore(new byte[] { 2 }, "c1", "c2");
			try {
				store.saveKeyStore(new byte[] { 3 }, "c1", "c3");
				fail("saved over a newer keystore");
			} catch (ChecksumMismatchException expected) {
				// refused
			}
			assertArrayEquals(new byte[] { 2 }, store.loadKeyStore().ks);
		} finally {
			ds.close();
		}
	}

	@Test
	public void hibernateOverwriteTakesDatasourceAndFetchLimit() throws Exception {
		Properties file = new Properties();
		// "VSO" turns overwriting on, and the fetch limit is read as the integer 50.
		file.setProperty(HibernateConfigurationOverwrite.OVERWRITE_PROPERTY, "VSO");
		file.setProperty(HibernateConfigurationOverwrite.FETCH_LIMIT_PROPERTY, "50");
		file.setProperty("hibernate.show_sql", "true");
		File path = tmp.newFile("hibernate.xml");
		try (OutputStream out = new FileOutputStream(path)) {
			file.storeToXML(out, null);
		}
		HibernateConfigurationOverwrite overwrite = new HibernateConfigurationOverwrite();
		overwrite.load(path.getAbsolutePath());
		assertTrue(overwrite.isOverwrite());
		assertEquals(50, overwrite.getFetchLimit());
		Properties hibernate = overwrite.getOverwriteProperties();
		// Six entries: the passed-through hibernate.show_sql plus driver, URL, user, password and
		// dialect taken from the current datasource settings. The overwrite and fetch-limit keys
		// are not passed on.
		assertEquals(6, hibernate.size());
		assertEquals("true", hibernate.getProperty("hibernate.show_sql"));
		assertEquals(DRIVER, hibernate.getProperty("hibernate.connection.driver_class"));
		assertEquals(db.getDbUrl(), hibernate.getProperty("hibernate.connection.url"));
		assertEquals("sa", hibernate.getProperty("hibernate.connection.username"));
		assertEquals("", hibernate.getProperty("hibernate.connection.password"));
		assertEquals("org.hibernate.dialect.DerbyTenSevenDialect", hibernate.getProperty("hibernate.dialect"));

		// Loading a missing file turns overwriting off and empties the properties but keeps the
		// earlier fetch limit of 50.
		overwrite.load(new File(tmp.getRoot(), "missing.xml").getAbsolutePath());
		assertFalse(overwrite.isOverwrite());
		assertTrue(overwrite.getOverwriteProperties().isEmpty());
		assertEquals(50, overwrite.getFetchLimit());
	}

	@Test
	public void hibernateDialectForEachUrlKind() {
		// The dialect is chosen from the URL kind. MySQL URLs and a null URL both give null.
		assertEquals("org.hibernate.dialect.Oracle9iDialect", HibernateConfigurationOverwrite.getHibernateDialectForURL("jdbc:oracle:thin:@h:1521:db"));
		assertEquals("ch.dunes.plugin.database.I18nSqlServerHibernateDialect",
				HibernateConfigurationOverwrite.getHibernateDialectForURL("jdbc:sqlserver://h:1433;databaseName=db"));
		assertEquals("org.hibernate.dialect.PostgreSQLDialect", HibernateConfigurationOverwrite.getHibernateDialectForURL("jdbc:postgresql://h/db"));
		assertEquals("org.hibernate.dialect.DerbyTenSevenDialect", HibernateConfigurationOverwrite.getHibernateDialectForURL("jdbc:derby:memory:db"));
		assertNull(HibernateConfigurationOverwrite.getHibernateDialectForURL("jdbc:mysql://h/db"));
		assertNull(HibernateConfigurationOverwrite.getHibernateDialectForURL(null));
	}
}
