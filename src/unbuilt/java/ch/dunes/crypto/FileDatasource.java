package ch.dunes.crypto;

import ch.dunes.io.ByteArrayHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Un {@link KeyStoreDatasource} basé sur un fichier.
 */
public class FileDatasource implements KeyStoreDatasource {
	/**
	 * The path is resolved again on each call, so load, save and the existence check always see
	 * the file's current state.
	 */
	private String path;

	/**
	 * Crée un datsource pour le fichier {@code path}.
	 *
	 * @param path le chemin vers le fichier.
	 */
	public FileDatasource(String path) {
		this.path = path;
	}
	
	public byte[] loadKeyStore() throws IOException {
		FileInputStream in = new FileInputStream(path);
		// This only sizes the initial buffer; the stream is read to its end whatever the actual
		// length turns out to be.
		int size = (int) new File(path).length();
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		ByteArrayHelper.fillOutputStream(in, out, 1024);
		out.close();
		in.close();
		// If reading throws, neither stream is closed here.
		return out.toByteArray();
	}
	
	public void saveKeyStore(byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		out.write(data);
		out.flush();
		out.close();		
	}
	
	public boolean keyStoreExists() {
		File f = new File(path);
		return f.exists();
	}
}
