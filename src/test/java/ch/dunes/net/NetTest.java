package ch.dunes.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import ch.dunes.crypto.CertificateEntry;
import ch.dunes.crypto.KeyManagerWrapper;
import ch.dunes.crypto.KeyStoreUtils;
import ch.dunes.crypto.SSLCertManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static X509Certificate[] chain;
	private static SSLContext serverContext;

	@BeforeClass
	public static void createServerKey() throws Exception {
		// The Bouncy Castle provider is registered once for the class, before any certificate is
		// generated.
		Security.addProvider(new BouncyCastleProvider());
		CertificateEntry entry = new CertificateEntry();
		// The common name is the address the clients connect to.
		entry.setCommonName("127.0.0.1");
		KeyStoreUtils.KeyChainHolder holder = SSLCertManager.generateCertificate(entry, false);
		chain = (X509Certificate[]) holder.getChain();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading from null creates an empty keystore to hold the generated key.
		ks.load(null);
		ks.setKeyEntry("server", holder.getKey(), "pw".toCharArray(), chain);
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The password must match the one the key entry was stored under.
		factory.init(ks, "pw".toCharArray());
		serverContext = SSLContext.getInstance("TLS");
		// wrapped, so the HTTPS server's engine and the SMTP responder's socket both choose through the wrapper
		serverContext.init(KeyManagerWrapper.wrap(factory.getKeyManagers(), "server"), null, null);
	}

	@Test
	public void sslCertificateGetterFetchesServerChain() throws Exception {
		// Port 0 picks a free port, and a backlog of 0 leaves the default.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		server.start();
		try {
			SSLCertificateGetter getter = new SSLCertificateGetter("https://127.0.0.1:" + server.getAddress().getPort() + "/");
			// The chain is fetched once through a URL connection, filtered to X.509 certificates,
			// and once from the host directly, and both must return it whole.
			assertArrayEquals(chain, getter.filterX509Certificates(getter.getPeerCertificatesByURL()));
			assertArrayEquals(chain, getter.getPeerCertificatesByHost());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Answers one SMTP client on 127.0.0.1 with the given reply to STARTTLS, then (on 220) does the
	 * server side of the TLS handshake.
	 */
	private static ServerSocket smtpResponder(final String startTlsReply) throws IOException {
		// A backlog of 1 is enough for the single client.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
				// The greeting has a "220-" continuation line before the final "220 " line, so the
				// client must read past continuation lines.
				out.write("220-127.0.0.1 test responder\r\n220 ready\r\n");
				out.flush();
				// The client's first command is read and answered with 250, and the next line read
				// is its STARTTLS request.
				in.readLine();
				out.write("250 hello\r\n");
				out.flush();
				in.readLine();
				out.write(startTlsReply + "\r\n");
				out.flush();
				// Only a 220 reply starts TLS. Any other reply leaves the socket to close when the
				// try block ends.
				if (startTlsReply.startsWith("220")) {
					// TLS is layered over the already connected socket, and true closes the plain
					// socket along with it.
					SSLSocket tls = (SSLSocket) serverContext.getSocketFactory().createSocket(socket, "127.0.0.1", socket.getPort(), true);
					tls.setUseClientMode(false);
					tls.startHandshake();
				}
			} catch (IOException e) {
				// the client hung up
			}
		});
		// As a daemon, a thread still blocked in accept does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	@Test
	public void smtpStartTlsGetterFetchesServerChain() throws Exception {
		try (ServerSocket server = smtpResponder("220 go ahead")) {
			// The http URL only carries the host and port.
			URL url = new URL("http://127.0.0.1:" + server.getLocalPort());
			assertArrayEquals(chain, new SmtpStartTlsCertificateGetter(url).getCertificates());
		}
		// A 454 refusal of STARTTLS must end in IOException.
		try (ServerSocket server = smtpResponder("454 TLS not available")) {
			new SmtpStartTlsCertificateGetter(new URL("http://127.0.0.1:" + server.getLocalPort())).getCertificates();
			fail("STARTTLS refused");
		} catch (IOException expected) {
		}
	}

	@Test
	public void urlHelperAppendsAndListsFileAndJarUrls() throws Exception {
		// The base ends with "/" and the path starts with "/", but the result has a single slash.
		assertEquals("http://127.0.0.1:8080/base/x.txt", URLHelper.appendPath(new URL("http://127.0.0.1:8080/base/"), "/x.txt").toString());

		File dir = tmp.newFolder("dir");
		new File(dir, "a.txt").createNewFile();
		new File(dir, "b.txt").createNewFile();
		// The order of listed files is not fixed, so the paths are sorted before comparing.
		URL[] files = URLHelper.subUrl(dir.toURI().toURL());
		String[] paths = { files[0].getPath(), files[1].getPath() };
		Arrays.sort(paths);
		assertArrayEquals(new String[] { dir.getAbsolutePath() + "/a.txt", dir.getAbsolutePath() + "/b.txt" }, paths);
		// A plain file has no children, and subUrl returns null for it.
		assertNull(URLHelper.subUrl(new File(dir, "a.txt").toURI().toURL()));

		File jar = tmp.newFile("test.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The entries are empty, and "d/" is a directory entry.
			for (String name : new String[] { "d/", "d/a.txt", "d/sub/b.txt", "e.txt" }) {
				out.putNextEntry(new ZipEntry(name));
			}
		}
		String base = "jar:file:" + jar.getAbsolutePath() + "!/";
		// Listing "d" gives the files under d/, including the nested sub/b.txt, while e.txt and
		// the directory entry itself are left out.
		assertEquals(base + "d/a.txt," + base + "d/sub/b.txt", StringUtils.join(URLHelper.subUrl(new URL(base + "d")), ','));
	}
}
