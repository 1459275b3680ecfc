/*
 * Checks encryption keyed from the database: a Derby rule installs a schema, an encryption key and
 * property files for each test, and the tests read the key back through JDBC, encrypt and decrypt
 * through EncryptHelper, UserToken and DefaultEncryptor, and change or delete the stored key.
 * PasswordEncryptor keeps the key it has read, so tests that change the stored key call reload
 * before expecting the change to apply. After all tests, a class-level check confirms the rule
 * cleared its system properties and removed its install folder.
 */
package ch.dunes.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.util.jdbc.DatasourceConnection;
import ch.dunes.util.jdbc.DatasourceConnectionFromDsInfo;
import ch.dunes.util.jdbc.DatasourceConnectionUtil;
import com.vmware.o11n.settings.proxies.Encryptor;
import com.vmware.o11n.test.rules.DerbyDbConfigureRule;

import java.io.File;
import java.sql.PreparedStatement;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;

public class DatabaseKeyEncryptionTest {

	@Rule
	public DerbyDbConfigureRule db = new DerbyDbConfigureRule();

	/**
	 * Static because the after-class check runs without an instance; only
	 * ruleInstallsSchemaKeyAndFiles sets it, and while it is null the folder check is skipped.
	 */
	private static File ruleInstallDir;

	@AfterClass
	public static void ruleClearedItsProperties() {
		assertNull(System.getProperty(VSOPathConstants.INSTALL_PATH_PROPERTY));
		assertNull(System.getProperty("com.vmware.o11n.encryption.file"));
		// The rule must leave no install folder behind once the class is done.
		assertFalse(ruleInstallDir != null && ruleInstallDir.exists());
	}

	private static DatasourceConnection connect() throws Exception {
		return new DatasourceConnectionFromDsInfo(DatasourceConnectionUtil.getDefaultDatasourceInformation());
	}

	@Test
	public void ruleInstallsSchemaKeyAndFiles() throws Exception {
		ruleInstallDir = db.getInstallDir();
		assertEquals(ruleInstallDir.getAbsolutePath(), System.getProperty(VSOPathConstants.INSTALL_PATH_PROPERTY));
		// The rule's key file must hold the same bytes as the rule's key, and the data source read
		// from its property file must point to the rule's URL.
		assertArrayEquals(db.getEncKey(), FileUtils.readFileToByteArray(db.getPassEncFile()));
		assertEquals(db.getDbUrl(), DatasourceConnectionUtil.getDatasourceInformation(db.getVmoPropFile()).getUrl());
		DatasourceConnection con = connect();
		try {
			// The key read through JDBC from the installed schema must equal the rule's key; the
			// connection is closed in finally even when the assertion fails.
			assertArrayEquals(db.getEncKey(), new PasswordEncryptorJdbc(con).readKey());
		} finally {
			con.close();
		}
	}

	@Test
	public void encryptHelperUsesDatabaseKey() {
		String secret = EncryptHelper.encrypt("s3cret");
		assertTrue(secret.startsWith(EncryptHelper.NEW_ENCRYPTION_PREFIX));
		// Two encryptions of the same text differ, yet both decrypt; stripping the prefix leaves a
		// value that PasswordEncryptor.decrypt opens with the rule's key.
		assertNotEquals(secret, EncryptHelper.encrypt("s3cret"));
		assertEquals("s3cret", EncryptHelper.decrypt(secret));
		assertEquals("s3cret", PasswordEncryptor.decrypt(db.getEncKey(), secret.substring(EncryptHelper.NEW_ENCRYPTION_PREFIX.length())));

		String queryable = EncryptHelper.encryptQueryable("s3cret");
		// encryptQueryable always gives the same output for the same input, so its values can be
		// compared in queries; decryptIfNeeded opens it and returns unprefixed text unchanged.
		assertEquals(queryable, EncryptHelper.encryptQueryable("s3cret"));
		assertEquals("s3cret", EncryptHelper.decryptIfNeeded(queryable));
		assertEquals("plain", EncryptHelper.decryptIfNeeded("plain"));

		Encryptor encryptor = new DefaultEncryptor();
		assertEquals("s3cret", encryptor.decrypt(encryptor.encrypt("s3cret")));
		// DefaultEncryptor round-trips a secret and passes plain text through unchanged.
		assertEquals("plain", encryptor.decrypt("plain"));
	}

	@Test
	public void userTokenXmlCarriesEncryptedPassword() {
		UserToken token = new UserToken("a<b", "pw");
		String xml = token.toXml();
		// The principal is XML-escaped and the password attribute holds an encrypted value that
		// EncryptHelper.decrypt opens; a token from copyClearPassword writes its password as the
		// text null.
		assertTrue(xml.startsWith("<token><principal v='a&lt;b'></principal><password v='"));
		assertEquals("pw", EncryptHelper.decrypt(xml.replaceAll(".*<password v='([^']*)'>.*", "$1")));
		assertEquals("<token><principal v='a&lt;b'></principal><password v='null'></password></token>",
				token.copyClearPassword().toXml());
	}

	@Test
	public void legacyValueDecryptsOnlyWithFallback() {
		String legacy = UserToken.encodePassword("old");
		// A value in UserToken's older encoding decrypts through the legacy fallback, and passing
		// false for the fallback makes decrypt refuse it.
		assertEquals("old", EncryptHelper.decrypt(legacy));
		assertEquals("old", EncryptHelper.decryptIfNeeded(legacy));
		try {
			EncryptHelper.decrypt(legacy, false);
			fail("an unprefixed value must be refused without legacy fallback");
		} catch (IllegalArgumentException expected) {
			// refused
		}
	}

	@Test
	public void reloadReadsKeyAgain() throws Exception {
		String before = EncryptHelper.encrypt("value");
		byte[] newKey = CipherUtils.generateKey();
		// After the stored key is replaced, a value encrypted earlier still decrypts because the
		// key read before stays in use; after reload, new values are encrypted with the replaced
		// key, shown by opening one with newKey directly.
		setStoredKey(newKey);
		assertEquals("value", EncryptHelper.decrypt(before));

		PasswordEncryptor.reload();
		assertEquals("value", PasswordEncryptor.decrypt(newKey, PasswordEncryptor.encrypt("value")));
	}

	@Test
	public void missingKeyIsReported() throws Exception {
		DatasourceConnection con = connect();
		// Deleting every row leaves readKey returning null; after reload, encrypt throws a
		// RuntimeException with exactly this message.
		try (PreparedStatement st = con.getConnection().prepareStatement("DELETE FROM VMO_PasswordEncryptor")) {
			st.executeUpdate();
			con.getConnection().commit();
			assertNull(new PasswordEncryptorJdbc(con).readKey());
		} finally {
			con.close();
		}
		PasswordEncryptor.reload();
		try {
			EncryptHelper.encrypt("value");
			fail("no key stored");
		} catch (RuntimeException expected) {
			assertEquals("Password encryptor key is 'null'", expected.getMessage());
		}
	}

	private static void setStoredKey(byte[] key) throws Exception {
		DatasourceConnection con = connect();
		// The update must touch exactly one row, and it is committed so that connections opened
		// later see the new key.
		try (PreparedStatement st = con.getConnection().prepareStatement("UPDATE VMO_PasswordEncryptor SET content = ?")) {
			st.setBytes(1, key);
			assertEquals(1, st.executeUpdate());
			con.getConnection().commit();
		} finally {
			con.close();
		}
	}
}
