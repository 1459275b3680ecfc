package ch.dunes.util;

import ch.dunes.util.jdbc.DatasourceConnection;
import ch.dunes.util.jdbc.DatasourceConnectionFromDsInfo;
import ch.dunes.util.jdbc.DatasourceConnectionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages password encryption methods.
 *
 */
public class PasswordEncryptor {

	private static final Logger log = LoggerFactory.getLogger(PasswordEncryptor.class);

	// Key used to encrypt passwords. Loaded from database
	private static byte[] keyBytes;

	/**
	 * Hide constructor.
	 */
	private PasswordEncryptor() {
		throw new UnsupportedOperationException("No instances allowed.");
	}

	/**
	 * Encrypt string with local key.
	 *
	 * @param plainText
	 *            String to encrypt
	 * @return
	 */
	public static String encrypt(String plainText) {
		assureKeyExists();
		return encrypt(keyBytes, plainText);
	}

	/**
	 * Encrypt string with given key.
	 *
	 * @param keyBytes
	 *            encryption key
	 * @param plainText
	 * @return
	 */
	public static String encrypt(byte[] keyBytes, String plainText) {
		return CipherUtils.encrypt(keyBytes, plainText);
	}

	/**
	 * Encrypt string with local key. This is queryable encryption, i.e. it produces the same output for the same
	 * inputs.
	 *
	 * @param plainText
	 * @return
	 */
	public static String encryptQueryable(String plainText) {
		assureKeyExists();
		return encryptQueryable(keyBytes, plainText);
	}

	/**
	 * Encrypt string with given key. This is queryable encryption, i.e. it produces the same output for the same inputs.
	 *
	 * @param keyBytes
	 * @param plainText
	 * @return
	 */
	public static String encryptQueryable(byte[] keyBytes, String plainText) {
		return CipherUtils.encryptQueryable(keyBytes, plainText);
	}

	/**
	 * Decrypt string with local key.
	 *
	 * @param encrText
	 * @return
	 */
	public static String decrypt(String encrText) {
		assureKeyExists();
		return decrypt(keyBytes, encrText);
	}

	/**
	 * Decrypt string with given key.
	 *
	 * @param keyBytes
	 * @param encrText
	 * @return
	 */
	public static String decrypt(byte[] keyBytes, String encrText) {
		return CipherUtils.decrypt(keyBytes, encrText);
	}

	/**
	 * Assures that local key is not null
	 */
	private synchronized static void assureKeyExists() {
		if (keyBytes == null) {
			keyBytes = readKey();
			if (keyBytes == null) {
				throw new RuntimeException("Password encryptor key is 'null'");
			}
		}
	}

	/**
	 * Reads password encryptor key from database
	 *
	 * @return
	 */
	private static byte[] readKey() {
		DatasourceConnection conn = null;
		try {
			log.info("Start loading password encryptor.");
			conn = new DatasourceConnectionFromDsInfo(DatasourceConnectionUtil.getDefaultDatasourceInformation());
			PasswordEncryptorJdbc passJdbc = new PasswordEncryptorJdbc(conn);

			byte[] key = passJdbc.readKey();
			// This is logged even when the key is null; the warning below follows it.
			log.info("Password encryptor is successfully loaded.");
			if (key == null) {
				log.warn("Loaded password encryptor is empty.");
			}
			return key;
		} catch (Exception e) {
			String msg = "Unable to load password encryptor key. Reason: " + e.getMessage();
			if (log.isDebugEnabled()) {
				log.debug(msg, e);
			}
			throw new RuntimeException(msg, e);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * Force reload key from database.
	 */
	public static synchronized void reload() {
		keyBytes = null;
	}

}
