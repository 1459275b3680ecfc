package ch.dunes.crypto;

import ch.dunes.util.EncryptHelper;
import ch.dunes.util.EncryptHelperFileSystem;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Like the encrypted source, uses the queryable encryption of both helpers.
 */
public class EncryptedQueryablePasswordSource extends DefaultPasswordSource
{
	private static final Logger log = LoggerFactory.getLogger(EncryptedQueryablePasswordSource.class);
	private final byte[] encryptionKey;
	
	/**
	 * Get a new repository password source
	 * @param id should be a property of the keystore id which uniquely identifies the keystore
	 * @param name can be the name of the keystore
	 */
	public EncryptedQueryablePasswordSource(String id, String name)
	{
		this(id, name, null);
	}
	
	/**
	 * Get a new repository password source
	 * @param id should be a property of the keystore id which uniquely identifies the keystore
	 * @param name can be the name of the keystore
	 * @param encryptionKey a encryption key to encrypt the main password
	 */
	public EncryptedQueryablePasswordSource(String id, String name, byte[] encryptionKey)
	{
		super(id, name);
		// Copied so that later changes to the caller's array cannot alter the passphrase.
		this.encryptionKey = encryptionKey != null ? Arrays.copyOf(encryptionKey, encryptionKey.length) : null;
	}
	
	@Override
	public char[] getKeyStorePassPhrase()
	{
		try
		{
			return EncryptHelper.encryptQueryable(encryptionKey, new String(super.getKeyStorePassPhrase())).toCharArray();
		}
		catch(RuntimeException e)
		{
			// Any runtime failure of the first helper falls through to the file-system helper; a
			// failure there propagates to the caller.
			log.warn("Failed to encrypt the keystore password with default encryptor. Fall back to the default password encryptor.", e);
			return EncryptHelperFileSystem.encryptQueryable(encryptionKey, new String(super.getKeyStorePassPhrase())).toCharArray();
		}
	}

}
