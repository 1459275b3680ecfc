package ch.dunes.crypto;

import org.apache.commons.lang.ArrayUtils;

/**
 * Derives the keystore passphrase from the id and name alone, so equal inputs always give the same
 * passphrase.
 */
public class DefaultPasswordSource implements KeyStorePasswordSource
{
	private String seed;
	
	/**
	 * Get a new repository password source
	 * @param id should be a property of the keystore id which uniquely identifies the keystore
	 * @param name can be the name of the keystore
	 */
	public DefaultPasswordSource(String id, String name)
	{
		// Concatenated without a separator, so ("ab","c") and ("a","bc") both give the seed "abc".
		seed = id + name;
	}
	
	@Override
	public char[] getKeyStorePassPhrase()
	{
		// A fresh array per call; reversing it leaves the seed string itself unchanged.
		char[] ret = this.seed.toCharArray();
		ArrayUtils.reverse(ret);
		return ret;
	}

}
