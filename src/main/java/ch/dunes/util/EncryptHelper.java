/*
 * Wraps PasswordEncryptor so encrypted strings carry the NEW_ENCRYPTION_PREFIX marker, which lets
 * decryption tell them apart from values handled by UserToken.decodePassword. Each overload
 * without a key passes a null key, and the private helpers then let PasswordEncryptor use its own
 * stored key; a null input yields null from encrypt, encryptQueryable and decrypt.
 */
package ch.dunes.util;

public class EncryptHelper {
	public static final String NEW_ENCRYPTION_PREFIX = "vcoencrypted:";

	public static String encrypt(String toEncrypt) {
		return encrypt(null, toEncrypt);
	}

	public static String encrypt(byte[] key, String toEncrypt) {
		if (toEncrypt != null) {
			return NEW_ENCRYPTION_PREFIX + newEncrypt(key, toEncrypt);
		} else {
			return null;
		}
	}

	public static String encryptQueryable(String toEncrypt) {
		return encryptQueryable(null, toEncrypt);
	}

	public static String encryptQueryable(byte[] key, String toEncrypt) {
		if (toEncrypt != null) {
			return NEW_ENCRYPTION_PREFIX + newEncryptQueryable(key, toEncrypt);
		} else {
			return null;
		}
	}

	public static String decrypt(String toDecrypt) {
		return decrypt(null, toDecrypt);
	}

	/**
	 * Decrypt password if encrypted, otherwise return password as is (it is not
	 * encrypted).
	 *
	 * @param toDecrypt
	 * @return
	 */
	public static String decryptIfNeeded(String toDecrypt) {
		return decryptIfNeeded(null, toDecrypt);
	}

	/**
	 * Only text starting with the prefix is decrypted with the key; anything else goes through
	 * UserToken.decodePassword, and if that throws, the input is returned unchanged, so plain
	 * passwords pass through.
	 */
	public static String decryptIfNeeded(byte[] key, String toDecrypt) {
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

	public static String decrypt(byte[] key, String toDecrypt) {
		return decrypt(key, toDecrypt, true);
	}

	public static String decrypt(String toDecrypt, boolean legacyFallback) {
		return decrypt(null, toDecrypt, legacyFallback);
	}

	public static String decrypt(byte[] key, String toDecrypt, boolean legacyFallback) {
		if (toDecrypt != null) {
			if (toDecrypt.startsWith(NEW_ENCRYPTION_PREFIX)) {
				// The prefix is stripped before decrypting, so "vcoencrypted:ABC" hands "ABC" to
				// the cipher.
				return newDecrypt(key, toDecrypt.substring(NEW_ENCRYPTION_PREFIX.length()));
			} else if (legacyFallback) {
				return UserToken.decodePassword(toDecrypt);
			} else {
				// With legacy fallback off, a string without the prefix is rejected rather than
				// decoded.
				throw new IllegalArgumentException("Cannot decrypt string");
			}
		} else {
			return null;
		}
	}

	private static String newEncrypt(byte[] key, String plaintext) {
		return key != null ? PasswordEncryptor.encrypt(key, plaintext) : PasswordEncryptor.encrypt(plaintext);
	}

	private static String newEncryptQueryable(byte[] key, String plaintext) {
		return key != null ? PasswordEncryptor.encryptQueryable(key, plaintext) : PasswordEncryptor.encryptQueryable(plaintext);
	}

	private static String newDecrypt(byte[] key, String crypttext) {
		return key != null ? PasswordEncryptor.decrypt(key, crypttext) : PasswordEncryptor.decrypt(crypttext);
	}
}
