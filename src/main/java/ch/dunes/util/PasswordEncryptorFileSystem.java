package ch.dunes.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages password encryption methods using filesystem.
 *
 */
public class PasswordEncryptorFileSystem {

    private static final Logger log = LoggerFactory.getLogger(PasswordEncryptorFileSystem.class);

    // Key used to encrypt passwords. Loaded from filesystem
    private static byte[] keyBytes;

    /**
     * Hide constructor.
     */
    private PasswordEncryptorFileSystem() {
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
     * Encrypt string with local key.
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
     * Assures that local key is loaded, generating and storing a new one if none is usable.
     */
    private synchronized static void assureKeyExists() {
        if(keyBytes == null || keyBytes.length < 10) {
			keyBytes = readKey();
			if (keyBytes == null || keyBytes.length < 10) {
				log.info("Generating new key.");
                byte[] local = CipherUtils.generateKey();
                // The key is written before it is cached, so a failed write throws and nothing is
                // cached.
                writeKey(local);
                keyBytes = local;
			}
		}
    }

    /**
     * Reads password encryptor key from filesystem
     *
     * @return the key, or null when no key file exists
     */
    private static byte[] readKey() {
        String filePath = VSOPathConstants.getPasswordEncryptorFileName();
        try {
            byte[] local = FileUtils.readFileToByteArray(new File(filePath));
            log.info("Key was read from '" + filePath + "'.");
            return local;
        } catch (IOException e) {
            if (new File(filePath).exists()) {
                throw new RuntimeException("Cannot read encryption key '" + filePath + "'. Reason: (" + e.getMessage() + ").", e);
            }
            return null;
        }
    }

    /**
     * Write given key to filesystem.
     *
     * @param local
     */
    private static void writeKey(byte[] local) {
        final String filename = VSOPathConstants.getPasswordEncryptorFileName();
        String cFilename = filename;
        try {
            File file = new File(filename);
            cFilename = file.getAbsolutePath();
            FileUtils.writeByteArrayToFile(file, local);
            log.info("New key was generated and stored to '" + cFilename + "'.");
        } catch (IOException e) {
            throw new RuntimeException("Cannot store encryption key '" + cFilename + "'. Reason: (" + e.getMessage() + ").", e);
        }
    }

    /**
     * Force reload key from filesystem.
     */
    public static synchronized void reload() {
        keyBytes = null;
    }

    /**
     * Verifies if key is the same as key it has.
     *
     * @param key
     *            key to verify
     * @return true, is set keys are identical; otherwise false
     */
    public static synchronized boolean isSameKey(byte[] key) {
        return Arrays.equals(keyBytes, key);
    }

}
