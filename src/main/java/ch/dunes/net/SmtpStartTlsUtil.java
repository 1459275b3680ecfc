/*
 * Sends SMTP commands and reads multi-line SMTP replies, reporting the three-digit code of the
 * last line read.
 */
package ch.dunes.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmtpStartTlsUtil {

	private static final Logger log = LoggerFactory.getLogger(SmtpStartTlsUtil.class);

	private SmtpStartTlsUtil() {
	}

	public static void sendCommand(String command, Writer writer) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Send command: " + command);
		}
		writer.write(command);
		// Flushing pushes the command out at once, since the caller waits for the reply next.
		writer.flush();
	}

	public static int readResponse(BufferedReader reader) throws IOException {
		int lastCode = -1;
		try {
			String line = null;
			// Reads until a final reply line, end of stream or read timeout. For "250-SIZE" then
			// "250 OK" it returns 250, and it returns -1 when nothing was read or the last line
			// had no code.
			while ((line = reader.readLine()) != null) {
				if (log.isDebugEnabled()) {
					log.debug(line);
				}
				lastCode = readSmtpCode(line);
				// leave if end of message reached
				if (isSmtpEndMessage(line)) {
					break;
				}
			}
		} catch (SocketTimeoutException e) {
			if (log.isTraceEnabled()) {
				log.trace("Socket timeout exception during read.", e);
			}
		}
		return lastCode;
	}

	public static int readSmtpCode(String line) {
		int code = -1;
		// Needs more than three characters, so a bare "220" yields -1 while "220 ready" yields
		// 220.
		if (line != null && line.length() > 3) {
			try {
				code = Integer.parseInt(line.substring(0, 3));
			} catch (NumberFormatException e) {
				if (log.isDebugEnabled()) {
					log.debug("Try to read SMTP protocol style response code failed.", e);
				}
				code = -1;
			}
		}
		return code;
	}

	public static boolean isSmtpEndMessage(String line) {
		return line != null && line.length() > 4 && readSmtpCode(line) != -1 ? " ".equals(line.substring(3, 4)) : false;
	}
}
