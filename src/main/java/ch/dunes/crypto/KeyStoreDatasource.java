/*
 * Abstracts where a keystore's bytes live. Implementations load and save the raw bytes, report
 * existence, a name and a version string, and may manage several stored keystores chosen through
 * selectors. Saving can pass checksums, and a store may reject the write with
 * ChecksumMismatchException.
 */
package ch.dunes.crypto;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public interface KeyStoreDatasource {
	public static class Metadata
	{
		public final String id;
		public final String name;
		
		public Metadata(String id, String name)
		{
			// id must be non-null; name may be null.
			if(id == null) throw new NullPointerException();
			this.id = id;
			this.name = name;
		}
	}
	
	public static class Keystore
	{
		public final byte[] ks;
		public final String checksum;
		
		public Keystore(byte[] ks, String checksum)
		{
			// The bytes are copied on construction, so later changes to the caller's array do not
			// reach this instance; a null array stays null.
			this.ks = ks != null ? Arrays.copyOf(ks, ks.length) : null;
			this.checksum = checksum;
		}
	}


	public void deleteKeystore();
	public boolean keystoreNameExists();
	public List<Metadata> listKeystores();
	public void setSelector(String... selector);
	
	
	// load or save the Keystore
	public Keystore loadKeyStore() throws IOException;
	public void saveKeyStore(byte[] key) throws IOException;
	public void saveKeyStore(byte[] data, String originalChecksum, String currentChecksum) throws IOException,
	        ChecksumMismatchException;
	public boolean keyStoreExists();
	public String getKeyStoreName();
	public String getKeyStoreVersion() throws IOException;

}
