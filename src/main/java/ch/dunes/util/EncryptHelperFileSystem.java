package ch.dunes.util;

public class EncryptHelperFileSystem {

	/**
	 * Same prefix as EncryptHelper, so output from one class passes the prefix check in the other.
	 */
	public static final String NEW_ENCRYPTION_PREFIX = "vcoencrypted:";

	/**
	 * Encrypt string with local key
	 * 
	 * @param toEncrypt
	 *            input
	 * @return encrypted string
	 */
	public static String encrypt(String toEncrypt) {
		return encrypt(null, toEncrypt);
	}

	/**
	 * Encrypt string with given key.
	 * 
	 * @param key
	 *            encryption key
	 * @param toEncrypt
	 *            text to encrypt
	 * @return encrypted string
	 */
	public static String encrypt(byte[] key, String toEncrypt) {
		if (toEncrypt != null) {
			return NEW_ENCRYPTION_PREFIX + newEncrypt(key, toEncrypt);
		} else {
			return null;
		}
	}

	/**
	 * Encrypt string with local key.
	 * 
	 * @param toEncrypt
	 *            input
	 * @return encrypted string
	 */
	public static String encryptQueryable(String toEncrypt) {
		return encryptQueryable(null, toEncrypt);
	}

	/**
	 * Encrypt string with given key. This is queryable encryption, i.e. it produces the same output for the same inputs.
	 * 
	 * @param key
	 *            encryption key
	 * @param toEncrypt
	 *            text to encrypt
	 * @return encrypted string
	 */
	public static String encryptQueryable(byte[] key, String toEncrypt) {
		if (toEncrypt != null) {
			return NEW_ENCRYPTION_PREFIX + newEncryptQueryable(key, toEncrypt);
		} else {
			return null;
		}
	}

	/**
	 * Decrypt string with the local key
	 * 
	 * @param toDecrypt
	 *            input
	 * @return decrypted string
	 */
	public static String decrypt(String toDecrypt) {
		return decrypt(null, toDecrypt);
	}

	/**
	 * Decrypt password if encrypted, otherwise return password as is (it is not encrypted).
	 * 
	 * @param toDecrypt
	 * @return
	 */
	public static String decryptIfNeeded(String toDecrypt) {
		return decryptIfNeeded(null, toDecrypt);
	}

	/**
	 * Decrypt password if encrypted with given key, otherwise return password as is (it is not encrypted).
	 * 
	 * @param toDecrypt
	 * @return
	 */
	public static String decryptIfNeeded(byte[] key, String toDecrypt) {
		// Prefixed text goes through decrypt with legacy fallback on; anything else is tried with
		// the legacy decoder and, if that throws, returned as is.
		if (StringUtil.hasText(toDecrypt) && toDecrypt.startsWith(NEW_ENCRYPTION_PREFIX)) {
			return decrypt(key, toDecrypt);
		} else {
			try {
				return UserToken.decodePassword(toDecrypt);
			} catch (Exception e) {
				// "Password is not encrypted."
				return toDecrypt;
			}
		}
	}

	/**
	 * Decrypt string using the given key
	 * 
	 * @param key
	 *            key used to decrypted input string
	 * @param toDecrypt
	 *            input
	 * @return decrypted string
	 */
	public static String decrypt(byte[] key, String toDecrypt) {
		return decrypt(key, toDecrypt, true);
	}

	/**
	 * Decrypt string with the local key
	 * 
	 * @param toDecrypt
	 *            input
	 * @param legacyFallback
	 *            indicates whether old encryption is used as password fallback
	 * @return decrypted string
	 */
	public static String decrypt(String toDecrypt, boolean legacyFallback) {
		return decrypt(null, toDecrypt, legacyFallback);
	}

	/**
	 * Decrypt string using the given key
	 * 
	 * @param key
	 *            key used to decrypted input string
	 * @param toDecrypt
	 *            input
	 * @param legacyFallback
	 *            indicates whether old encryption is used as password fallback
	 * @return decrypted string
	 */
	public static String decrypt(byte[] key, String toDecrypt, boolean legacyFallback) {
		// Null in gives null out. Text without the prefix is either legacy-decoded or rejected,
		// depending on legacyFallback.
		if (toDecrypt != null) {
			if (toDecrypt.startsWith(NEW_ENCRYPTION_PREFIX)) {
				// Strips the prefix before decrypting, e.g. "vcoencrypted:XYZ" passes "XYZ" to the
				// decryptor.
				return newDecrypt(key, toDecrypt.substring(NEW_ENCRYPTION_PREFIX.length()));
			} else if (legacyFallback) {
				return UserToken.decodePassword(toDecrypt);
			} else {
				throw new IllegalArgumentException("Cannot decrypt string");
			}
		} else {
			return null;
		}
	}

	/*
	 * Helper methods
	 */

	private static String newEncrypt(byte[] key, String plaintext) {
		return key != null ? PasswordEncryptorFileSystem.encrypt(key, plaintext) : PasswordEncryptorFileSystem.encrypt(plaintext);
	}

	private static String newEncryptQueryable(byte[] key, String plaintext) {
		return key != null ? PasswordEncryptorFileSystem.encryptQueryable(key, plaintext) : PasswordEncryptorFileSystem
				.encryptQueryable(plaintext);
	}

	private static String newDecrypt(byte[] key, String crypttext) {
		return key != null ? PasswordEncryptorFileSystem.decrypt(key, crypttext) : PasswordEncryptorFileSystem.decrypt(crypttext);
	}
}
