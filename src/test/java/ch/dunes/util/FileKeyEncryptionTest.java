/*
 * Checks the file-keyed encryption path, where the key lives in a file named by a system property,
 * together with LocalKeyEncryptor, CipherUtils, UserToken, InternalUserToken and
 * PasswordTokenUtils. Around each test the property's old value is saved and restored and
 * PasswordEncryptorFileSystem is reloaded, so a key read in one test never carries into the next
 * one or into other classes. The first test points the property at a file that does not yet exist
 * and checks that the first encryption creates it holding the key in use.
 */
package ch.dunes.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.util.security.PasswordTokenUtils;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileKeyEncryptionTest {

	/**
	 * The same property that DatabaseKeyEncryptionTest expects its rule to clear.
	 */
	private static final String KEY_FILE_PROPERTY = "com.vmware.o11n.encryption.file";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String savedKeyFile;

	@Before
	public void pointKeyFileAtTemp() {
		// The saved value may be null; in that case the restore clears the property rather than
		// setting it.
		savedKeyFile = System.getProperty(KEY_FILE_PROPERTY);
		PasswordEncryptorFileSystem.reload();
	}

	@After
	public void restoreKeyFile() {
		if (savedKeyFile == null) {
			System.clearProperty(KEY_FILE_PROPERTY);
		} else {
			System.setProperty(KEY_FILE_PROPERTY, savedKeyFile);
		}
		PasswordEncryptorFileSystem.reload();
	}

	@Test
	public void fileKeyIsCreatedAndEncryptsSecrets() throws Exception {
		File keyFile = new File(tmp.getRoot(), "conf/passwordencryptor.key");
		// The conf folder under the temporary root does not exist yet, so the first encryption
		// must create the parent folder as well as the key file.
		System.setProperty(KEY_FILE_PROPERTY, keyFile.getPath());

		// The accented character shows that text outside ASCII survives the round trip.
		String secret = EncryptHelperFileSystem.encrypt("s3cr\u00e9t");
		assertTrue(keyFile.isFile());
		assertTrue(PasswordEncryptorFileSystem.isSameKey(FileUtils.readFileToByteArray(keyFile)));
		assertTrue(secret.startsWith(EncryptHelperFileSystem.NEW_ENCRYPTION_PREFIX));
		// Two encryptions of the same text differ, yet each decrypts.
		assertNotEquals(secret, EncryptHelperFileSystem.encrypt("s3cr\u00e9t"));
		assertEquals("s3cr\u00e9t", EncryptHelperFileSystem.decrypt(secret));

		// queryable: the same input always gives the same output, and it decrypts
		assertEquals(PasswordEncryptorFileSystem.encryptQueryable("name"), PasswordEncryptorFileSystem.encryptQueryable("name"));
		String queryable = EncryptHelperFileSystem.encryptQueryable("name");
		assertEquals(queryable, EncryptHelperFileSystem.encryptQueryable("name"));
		assertEquals("name", EncryptHelperFileSystem.decrypt(queryable));

		assertEquals("plain text", EncryptHelperFileSystem.decryptIfNeeded("plain text"));
		assertEquals("s3cr\u00e9t", EncryptHelperFileSystem.decryptIfNeeded(secret));
		// decryptIfNeeded also opens a value in UserToken's older encoding, and encrypting a null
		// String gives null.
		assertEquals("old", EncryptHelperFileSystem.decryptIfNeeded(UserToken.encodePassword("old")));
		assertNull(EncryptHelperFileSystem.encrypt((String) null));
		try {
			EncryptHelperFileSystem.decrypt("not encrypted", false);
			fail("unprefixed text without legacy fallback");
		} catch (IllegalArgumentException expected) {
		}

		// the key is read back from the file after a reload
		PasswordEncryptorFileSystem.reload();
		assertEquals("s3cr\u00e9t", EncryptHelperFileSystem.decrypt(secret));
	}

	@Test
	public void localKeyEncryptorUsesGivenOrFileKey() throws Exception {
		byte[] key = CipherUtils.generateKey();
		File keyFile = tmp.newFile("local.key");
		FileUtils.writeByteArrayToFile(keyFile, key);

		// An encryptor built from the key bytes and one built from a file holding the same bytes
		// agree; decrypt passes unprefixed text through; a missing key file already fails in the
		// constructor.
		String encrypted = new LocalKeyEncryptor(key).encrypt("value");
		assertEquals("value", new LocalKeyEncryptor(keyFile).decrypt(encrypted));
		assertEquals("not encrypted", new LocalKeyEncryptor(key).decrypt("not encrypted"));
		try {
			new LocalKeyEncryptor(new File(tmp.getRoot(), "missing.key"));
			fail("missing key file");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void cipherUtilsEncryptsWithAesKey() {
		byte[] key = CipherUtils.generateKey();
		// A generated key is 48 bytes, and trimIV returns its last 32, dropping the leading 16.
		assertEquals(48, key.length);
		assertArrayEquals(java.util.Arrays.copyOfRange(key, 16, 48), CipherUtils.trimIV(key));

		String encrypted = CipherUtils.encrypt(key, "text \u20ac");
		// Random encryptions carry the {riv} prefix and differ from call to call, while
		// encryptQueryable repeats its output; both kinds decrypt with the same key.
		assertTrue(encrypted.startsWith("{riv}"));
		assertNotEquals(encrypted, CipherUtils.encrypt(key, "text \u20ac"));
		assertEquals("text \u20ac", CipherUtils.decrypt(key, encrypted));

		String queryable = CipherUtils.encryptQueryable(key, "text \u20ac");
		assertEquals(queryable, CipherUtils.encryptQueryable(key, "text \u20ac"));
		assertEquals("text \u20ac", CipherUtils.decrypt(key, queryable));

		// a wrong key never gives the text back (mostly the padding check throws)
		try {
			// The call either throws or returns some other text; either outcome passes.
			assertNotEquals("text \u20ac", CipherUtils.decrypt(CipherUtils.generateKey(), encrypted));
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void userTokensCompareAndRecognise() {
		UserToken token = new UserToken("Alice", "pw", "tenant-1");
		// sameUser ignores the case of the name but compares the password exactly, and a char[]
		// password matches the same String password.
		assertTrue(token.sameUser(new UserToken("ALICE", "pw".toCharArray())));
		assertFalse(token.sameUser(new UserToken("Alice", "PW")));
		assertFalse(token.sameUser(token.copyClearPassword()));
		// A token without a password does not match one with a password, but two tokens without
		// passwords match; copyClearPassword keeps the tenant.
		assertTrue(token.copyClearPassword().sameUser(new UserToken("alice", (char[]) null)));
		assertEquals("tenant-1", token.copyClearPassword().getTenant());

		String encoded = UserToken.encodePassword("p\u00e4ss word");
		// This nine-character input encodes to 67 characters and decodes back; a seven-character
		// input is refused as too short.
		assertEquals(67, encoded.length());
		assertEquals("p\u00e4ss word", UserToken.decodePassword(encoded));
		try {
			UserToken.decodePassword("0030102");
			fail("too short");
		} catch (IllegalArgumentException expected) {
		}

		// isInternal holds for an InternalUserToken, whose tenant is __SYSTEM, and for a plain
		// token whose name and password are both "internal"; a different password or a cleared
		// copy loses it.
		assertTrue(InternalUserToken.isInternal(new InternalUserToken()));
		assertEquals("__SYSTEM", new InternalUserToken().getTenant());
		assertTrue(InternalUserToken.isInternal(new UserToken("internal", "internal")));
		assertFalse(InternalUserToken.isInternal(new UserToken("internal", "other")));
		assertFalse(InternalUserToken.isInternal(new InternalUserToken().copyClearPassword()));

		String session = UUID.randomUUID().toString();
		// A value from prepare is not password credentials and yields its session id back, while a
		// T# value whose rest is not a UUID still counts as password credentials; extractSessionId
		// gives null for plain text and for null.
		String credentials = PasswordTokenUtils.prepare(session);
		assertFalse(PasswordTokenUtils.isPasswordCredentials(credentials));
		assertEquals(session, PasswordTokenUtils.extractSessionId(credentials));
		assertTrue(PasswordTokenUtils.isPasswordCredentials("T#not-a-uuid"));
		assertNull(PasswordTokenUtils.extractSessionId("password"));
		assertNull(PasswordTokenUtils.extractSessionId(null));
	}
}
