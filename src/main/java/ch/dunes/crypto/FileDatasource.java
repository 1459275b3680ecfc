/*
 * Backs a keystore with one file at a fixed path. Loading reads the whole file into memory, saving
 * overwrites it, existence is a file check, and the version string comes from the file's
 * last-modified time. Naming, listing, selecting and deleting throw UnsupportedOperationException,
 * and checksums play no part in loading or saving.
 */
package ch.dunes.crypto;

import ch.dunes.io.ByteArrayHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.List;

public class FileDatasource implements KeyStoreDatasource
{
	private String path;
	
	public FileDatasource(String path)
	{
		this.path = path;
	}
	
	@Override
	public void deleteKeystore()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean keystoreNameExists()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Metadata> listKeystores()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSelector(String... selectors)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Keystore loadKeyStore() throws IOException
	{
		// The length only presizes the buffer; the output stream grows if the file is longer by
		// the time it is read.
		int size = (int)new File(path).length(); 
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		try (FileInputStream in = new FileInputStream(path)) {
			ByteArrayHelper.fillOutputStream(in, out, 1024);
		}
		out.close();
		// No checksum is computed, so callers get null in the checksum field.
		return new KeyStoreDatasource.Keystore(out.toByteArray(), null);
	}

	@Override
	public void saveKeyStore(byte[] data) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
			out.flush();
		}
	}
	@Override
	public void saveKeyStore(byte[] data, String originalChecksum, String currentChecksum) throws IOException,
	        ChecksumMismatchException
	{
		// Both checksums are ignored, so this overload never throws ChecksumMismatchException and
		// simply overwrites the file.
		saveKeyStore(data);
	}

	@Override
	public boolean keyStoreExists()
	{
		File f = new File(path);
		return f.exists();
	}

	@Override
	public String getKeyStoreName()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getKeyStoreVersion() throws IOException
	{
		File f = new File(path);
		FileTime lastModifiedTime = Files.getLastModifiedTime(f.toPath());
		// The version is the modification time as a decimal string of epoch milliseconds; a
		// missing file makes getLastModifiedTime throw an IOException.
		return String.valueOf(lastModifiedTime.toMillis());
	}

}
