/*
 * Builds and lists URLs: appendPath extends a URL's path, and subUrl lists the entries beneath a
 * directory given as a jar: or file: URL.
 */
package ch.dunes.net;

import ch.dunes.io.FileHelper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLHelper {

	private static final Logger log = LoggerFactory.getLogger(URLHelper.class);

	public static URL appendPath(URL base, String path) throws MalformedURLException {
		String newPath = FileHelper.appendToPath(base.getPath(), path);
		// Only protocol, host, port and the new path are kept, so any query or fragment of base is
		// dropped.
		return new URL(base.getProtocol(), base.getHost(), base.getPort(), newPath);

	}

	public static URL[] subUrl(URL directoryUrl) throws IOException {
		URL[] resultUrls = null;
		if (directoryUrl.getProtocol().equals("jar")) {
			URL pathURL = new URL(directoryUrl.getFile());
			String path = pathURL.getFile();
			// For jar:file:/a/lib.jar!/conf, path is /a/lib.jar!/conf, giving basePath /a/lib.jar
			// and extPath conf after skipping "!/"; a path without '!' makes the substring below
			// throw.
			int jarMark = path.indexOf('!');
			String basePath = path.substring(0, jarMark);
			String extPath = path.substring(jarMark + 2);

			try (JarFile jFile = new JarFile(new File(basePath), false, JarFile.OPEN_READ)) {
				Enumeration<JarEntry> entries = jFile.entries();

				Vector<URL> sub = new Vector<URL>();

				while (entries.hasMoreElements()) {
					JarEntry en = entries.nextElement();
					// Matches file entries at any depth below extPath, skipping directory entries.
					if (en.getName().startsWith(extPath + "/") && !en.getName().endsWith("/")) {
						URL url = new URL("jar:" + "file:" + basePath + "!/" + en.getName());
						sub.add(url);
					}
				}
				resultUrls = new URL[sub.size()];
				sub.toArray(resultUrls);
			}
		} else if (directoryUrl.getProtocol().equals("file")) {
			String path = directoryUrl.getFile();

			File f = new File(path);

			// Only immediate children are listed, directories included; a path that is not a
			// directory, or any other protocol, leaves the result null.
			if (f.isDirectory()) {
				Vector<URL> sub = new Vector<URL>();
				File[] sfiles = f.listFiles();
				if (sfiles != null) {
					for (int i = 0; i < sfiles.length; i++) {
						File file = sfiles[i];
						URL url = new URL(directoryUrl.getProtocol(), directoryUrl.getHost(), directoryUrl.getPort(), file.getAbsolutePath());
						sub.add(url);
					}
				} else {
					log.error("Unable to list files in: " + f.getAbsolutePath());
				}
				resultUrls = new URL[sub.size()];
				sub.toArray(resultUrls);
			}
		}
		return resultUrls;
	}
}
