/*
 * Opens a URL in the system browser, preferring java.awt.Desktop and otherwise running an
 * OS-specific command chosen from the os.name property; failures to launch are swallowed, and only
 * an unrecognised OS raises an exception.
 */
package ch.dunes.net;

import ch.dunes.log.IgnoredException;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class BrowserOpener {
	public static void openUrl(String url) {
		if (Desktop.isDesktopSupported()) {
			try {
				// A malformed URL or a failed launch is dropped silently, with no fallback to the
				// command route.
				Desktop.getDesktop().browse(new URI(url));
			} catch (IOException | URISyntaxException e) {
			}
		} else {
			String os = System.getProperty("os.name");
			if (os.toLowerCase().contains("windows")) {
				BrowserOpener.openUrl_Win32(url);
			} else if (os.toLowerCase().contains("linux")) {
				BrowserOpener.openUrl_linux(url);
			} else if (os.toLowerCase().contains("mac os")) {
				BrowserOpener.openUrl_macosx(url);
			} else {
				throw new RuntimeException("OS '" + os + "', not supported for open URL");
			}
		}
	}

	private static void openUrl_macosx(String url) {
		try {
			// Runtime.exec(String) splits the command on whitespace, so a space or newline left in
			// the URL would break it into separate arguments.
			url = url.replace(" ", "%20");
			url = url.replace("\n", "");

			String cmd = "open " + url;

			Runtime.getRuntime().exec(cmd);

		} catch (IOException e1) {
			IgnoredException.ignore(e1);
		}
	}

	private static void openUrl_linux(String url) {
		try {
			url = url.replace(" ", "%20");
			url = url.replace("\n", "");

			String cmd = "xdg-open " + url;

			Runtime.getRuntime().exec(cmd);

		} catch (IOException e1) {
			IgnoredException.ignore(e1);
		}
	}

	private static void openUrl_Win32(String url) {
		try {

			url = url.replace(" ", "%20");
			url = url.replace("\n", "");

			String cmd = "cmd.exe /c start " + url;

			Runtime.getRuntime().exec(cmd);

		} catch (IOException e1) {
			IgnoredException.ignore(e1);
		}
	}
}
