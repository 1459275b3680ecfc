/*
 * Implements Encryptor with one fixed key, given directly or read whole from a file, and sends
 * both directions to EncryptHelper with that key.
 */
package ch.dunes.util;

import com.vmware.o11n.settings.proxies.Encryptor;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Encryptor that uses single key that is passed into constructor, or read from
 * file.
 */
public class LocalKeyEncryptor implements Encryptor {
	private final byte[] key;

	public LocalKeyEncryptor(final File keyFile) {
		try (FileInputStream fin = new FileInputStream(keyFile)) {
			key = IOUtils.toByteArray(fin);
		} catch (final Exception e) {
			// An unreadable key file is rethrown unchecked, so construction fails without a
			// checked exception.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public LocalKeyEncryptor(final byte[] key) {
		this.key = key;
	}

	@Override
	public String encrypt(String value) {
		return EncryptHelper.encrypt(key, value);
	}

	@Override
	public String decrypt(String result) {
		return EncryptHelper.decryptIfNeeded(key, result);
	}
}
