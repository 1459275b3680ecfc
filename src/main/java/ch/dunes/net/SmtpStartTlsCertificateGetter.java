/*
 * Connects to an SMTP server, directly or through a SOCKS proxy, and exchanges greeting, HELO and
 * STARTTLS. It then upgrades the open socket to TLS and returns the certificate chain captured by
 * the trust manager during the handshake. SmtpStartTlsUtil does the line-level sending and
 * reading, and the socket factories are protected so subclasses can substitute them. Each
 * getCertificates call builds its own socket and trust manager, so instances hold only immutable
 * connection settings.
 */
package ch.dunes.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for getting certificates from STARTTLS enabled SMTP servers.
 * The certificates are captured during the TLS handshake that follows the STARTTLS command.
 */
public class SmtpStartTlsCertificateGetter {

	private static final Logger log = LoggerFactory.getLogger(SmtpStartTlsCertificateGetter.class);
	/**
	 * Milliseconds allowed for the TCP connect; READ_SOCKET_TIMEOUT bounds each read, after which
	 * readResponse returns the last code seen.
	 */
	private static final int CONNECTION_SOCKET_TIMEOUT = 5000;
	private static final int READ_SOCKET_TIMEOUT = 2000;

	private static final int SMTP_STARTTLS_SUCCESS_CODE = 220;

	private final String hostname;
	private final int port;
	private final String proxyHostname;
	private final int proxyPort;
	private final int connectionSocketTimeout;
	private final int readSocketTimeout;

	/**
	 * Instantiates a new smtp starttls certificate getter.
	 *
	 * @param url
	 *            the URL holding the SMTP server host name and port number
	 */
	public SmtpStartTlsCertificateGetter(URL url) {
		this(url, null, -1);
	}

	/**
	 * Instantiates a new smtp starttls certificate getter.
	 *
	 * @param url
	 *            the URL holding the SMTP server host name and port number
	 * @param proxyHostname
	 *            the proxy host name. If blank, then a proxy will not be used.
	 * @param proxyPort
	 *            the proxy port number
	 */
	public SmtpStartTlsCertificateGetter(URL url, String proxyHostname, int proxyPort) {
		this(url, proxyHostname, proxyPort, CONNECTION_SOCKET_TIMEOUT, READ_SOCKET_TIMEOUT);
	}

	/**
	 * Instantiates a new smtp starttls certificate getter.
	 *
	 * @param url
	 *            the URL holding the SMTP server host name and port number
	 * @param proxyHostname
	 *            the proxy host name. If blank, then a proxy will not be used.
	 * @param proxyPort
	 *            the proxy port number
	 * @param connectionSocketTimeout
	 *            the connection socket timeout
	 * @param readSocketTimeout
	 *            the read socket timeout
	 */
	public SmtpStartTlsCertificateGetter(URL url, String proxyHostname, int proxyPort, int connectionSocketTimeout,
			int readSocketTimeout) {
		this.hostname = url.getHost();
		// getPort gives -1 when the URL has no explicit port; no default is substituted, and
		// InetSocketAddress then rejects it, which getCertificates reports as an IOException.
		this.port = url.getPort();
		this.proxyHostname = proxyHostname;
		this.proxyPort = proxyPort;
		this.connectionSocketTimeout = connectionSocketTimeout;
		this.readSocketTimeout = readSocketTimeout;
	}

	/**
	 * Attempt to get certificates by initializing a SMTP STARTTLS connection and capturing the certificates during the TLS handshake.
	 *
	 * @return certificates retrieved by the initialized STARTTLS connection.
	 * @throws IOException
	 *             if the certificates cannot be retrieved
	 */
	public Certificate[] getCertificates() throws IOException {
		logDebug("Try to get certificates using SMTP STARTTLS from hostname='" + hostname + "', port='" + port + "', proxyHostname='"
				+ proxyHostname + "', proxyPort='" + proxyPort + "'");
		Socket socket = null;
		X509Certificate[] certificates = null;
		AllowAllCertificateSavingTrustManager tm = new AllowAllCertificateSavingTrustManager();
		try {
			// initialize socket (with proxy if configured)
			socket = StringUtils.isBlank(proxyHostname) ? createSocket() : createProxySocket(proxyHostname, proxyPort);
			// Set before connecting so every response read is bounded; a timeout ends readResponse
			// instead of blocking on a server that never sends a final reply line.
			socket.setSoTimeout(readSocketTimeout);
			socket.connect(new InetSocketAddress(hostname, port), connectionSocketTimeout);

			// initialize reader/writer for server communication
			Writer writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			// read 220 greeting
			SmtpStartTlsUtil.readResponse(reader);
			// send HELO <local ip>
			SmtpStartTlsUtil.sendCommand("HELO " + localHostAddress() + "\r\n", writer);
			// read 250 response
			SmtpStartTlsUtil.readResponse(reader);
			// send STARTTLS
			SmtpStartTlsUtil.sendCommand("STARTTLS\r\n", writer);
			// read 220 response
			int code = SmtpStartTlsUtil.readResponse(reader);
			// This IOException is not an SSLException, so the generic catch below rewraps it with
			// its own message.
			if (SMTP_STARTTLS_SUCCESS_CODE != code) {
				throw new IOException("Received code from STARTTLS command is '" + code + "'. Cannot get certificates.");
			}
			// code is 220 - STARTTLS was successful
			logDebug("Received code from STARTTLS command is 220. Initiate SMTP STARTTLS socket upgrade to TLS.");

			// initiate socket upgrade to TLS
			SSLSocket sslSocket = (SSLSocket) prepareSocketFactory(tm).createSocket(socket, socket.getInetAddress().getHostAddress(),
					socket.getPort(), true);
			// The SSL socket layers over the already connected plain socket, reusing its host
			// address and port; startHandshake is what makes tm capture the server chain.
			sslSocket.startHandshake();

			logDebug("STARTTLS successfully initiated.");
			certificates = tm.getServerCertificates();
		} catch (SSLException e) {
			// A handshake can fail after the server chain has been received, so the certificates
			// are still read from tm and the result is whatever tm holds at that point.
			logDebug(
					"SSLException occured while initializing SMTP STARTTLS connection. Try to retrieve certificates despite of that.",
					e);
			certificates = tm.getServerCertificates();
		} catch (Exception e) {
			// Any other failure, including a refused connection, a bad port or a non-220 reply,
			// becomes an IOException with the cause attached.
			throw new IOException("Cannot get remote certificates by using SMTP STARTTLS protocol.", e);
		} finally {
			if (socket != null) {
				try {
					// Closing the plain socket ends the session whether or not the TLS upgrade
					// happened.
					socket.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		logDebug("Certificates retrieved: " + Arrays.toString(certificates));
		return certificates;
	}

	/**
	 * Uses the TLS protocol and null key managers, so the provider defaults apply.
	 */
	protected SSLSocketFactory prepareSocketFactory(TrustManager tm) throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, new TrustManager[] { tm }, new SecureRandom());
		return sc.getSocketFactory();
	}

	protected Socket createProxySocket(String proxyHostname, int proxyPort) {
		// Only SOCKS proxies are supported; the proxy address is resolved when the
		// InetSocketAddress is built.
		return new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHostname, proxyPort)));
	}

	protected Socket createSocket() {
		return new Socket();
	}

	/*
	 * Gets the local host address.
	 */
	private String localHostAddress() {
		try {
			// On lookup failure the empty string is returned, so the HELO command is sent without
			// an address.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			logDebug("Cannot get local host ip address.", e);
		}
		return "";
	}

	private void logDebug(String string) {
		logDebug(string, null);
	}

	private void logDebug(String string, Throwable e) {
		if (log.isDebugEnabled()) {
			if (e != null) {
				log.debug(string, e);
			} else {
				log.debug(string);
			}
		}
	}
}
