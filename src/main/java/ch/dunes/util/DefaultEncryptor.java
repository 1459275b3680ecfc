/*
 * Adapts EncryptHelper to the Encryptor interface: encrypt passes the value straight through, and
 * decrypt goes through decryptIfNeeded.
 */
package ch.dunes.util;

import com.vmware.o11n.settings.proxies.Encryptor;

public class DefaultEncryptor implements Encryptor {

	@Override
	public String encrypt(String value) {
		return EncryptHelper.encrypt(value);
	}

	@Override
	public String decrypt(String result) {
		return EncryptHelper.decryptIfNeeded(result);
	}

}
