/*
 * Static helpers that read or write a whole text file in the platform default charset, or write,
 * then read back, a zip holding one entry encoded in a given charset, UTF-8 by default.
 */
package ch.dunes.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileContentHelper {
	
	public static String getContentOfFile(String fileName) throws FileNotFoundException, IOException {
		File file = new File(fileName);
		FileReader fileReader = new FileReader(fileName);
		// Sized at one char per byte; under UTF-8 a 6-byte file "héllo" decodes to 5 chars,
		// leaving one slot unused.
		char[] buff = new char[(int)file.length()];
		// the byte length is an upper bound; keep only the characters actually read
		int total = 0;
		int n;
		while (total < buff.length && (n = fileReader.read(buff, total, buff.length - total)) != -1) {
			total += n;
		}
		fileReader.close();
		return new String(buff, 0, total);
	}
	
	public static void writeContentToFile(String fileName, String content) throws IOException {
		File file = new File(fileName);
		FileWriter fileWriter = new FileWriter(file);
		// With null content the file is still created or truncated, so it ends up empty.
		if (content != null) {
			fileWriter.write(content);
		}
		fileWriter.flush();
		fileWriter.close();
	}
	
	
	public static void zipContentToFile(String zipFileName, String entryName, String content) throws FileNotFoundException, IOException {
		zipContentToFile(zipFileName, entryName, content, "UTF-8");
	}
	
	
	public static void zipContentToFile(String zipFileName, String entryName, String content, String encoding) throws FileNotFoundException, IOException {
        // Opening the stream replaces any existing file, so the archive holds only this entry.
        FileOutputStream fos = new FileOutputStream(zipFileName);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
        ZipEntry entry = new ZipEntry(entryName);
        zos.putNextEntry(entry);
        if (content != null) {
        	zos.write(content.getBytes(encoding));
        }
        // Closing writes the zip directory and closes the file stream; without it the archive is
        // incomplete.
        zos.close();
	}
	
	
	
	public static String unzipContentOfFile(String fileName, String entryName) throws IOException {
		return unzipContentOfFile(fileName, entryName, "UTF-8");
	}
	
	public static String unzipContentOfFile(String fileName, String entryName, String encoding) throws IOException {
		ZipFile zf = new ZipFile(fileName);
		ZipEntry entry = zf.getEntry(entryName);
		InputStream zis = zf.getInputStream(entry);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final int BUFFER_SIZE = 4096;
		byte[] buffer = new byte[BUFFER_SIZE];
		int len = 0;
		// Bytes are gathered in full before decoding, so a multi-byte char split across 4096-byte
		// reads stays intact.
		while ((len = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
			bos.write(buffer, 0, len);
		}
		bos.flush();
		zis.close();
		zf.close();
		return new String(bos.toByteArray(), encoding);
	}
	
	
}
