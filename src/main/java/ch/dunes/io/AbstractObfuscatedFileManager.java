/*
 * Decodes a stream into a Writer, one character at a time, undoing a per-character seed shift. The
 * two flags choose between UnicodeHelper and single-byte stream calls. They default to false, so
 * plain bytes are used unless the flags are changed before read.
 */
package ch.dunes.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public class AbstractObfuscatedFileManager {
	
	protected boolean writeUnicode = false;
	protected boolean readUnicode = false;


	protected int readCharacter(InputStream in) throws IOException {
		if (readUnicode)
			return UnicodeHelper.readUnicode(in);
		else
			return in.read();
	}

	protected void writeCharacter(OutputStream out, int c) throws IOException {
		if (writeUnicode)
			UnicodeHelper.writeUnicode(out, c);
		else
			out.write(c);
	}


	protected byte[] readData(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayHelper.fillOutputStream(is, out, 10 * 1024);
		return out.toByteArray();
	}
	
	protected void read(Writer writer, InputStream is, int seed) throws IOException {
		int c = readCharacter(is);
		while (c != -1) {
			long toWrite = c;
			// A seed of -1 turns off both the shift and the padding skip, so characters are copied
			// unchanged.
			if (seed != -1) {
				toWrite -= seed;
				// Wraps a negative difference, so a character of 10 with a seed of 20 gives -10 +
				// Integer.MAX_VALUE = 2147483637.
				if (toWrite < 0)
					toWrite += Integer.MAX_VALUE;
				
				// skip the padding byte that follows each obfuscated character
				is.read();
			}
			
			writer.write((int) toWrite);
			c = readCharacter(is);
		}
		writer.flush();
	}
}
