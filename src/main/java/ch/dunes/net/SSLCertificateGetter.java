/*
 * Retrieves the certificate chain a server presents over TLS, first through an HttpsURLConnection
 * and, if that yields nothing, through a raw SSLSocket handshake to the URL's host and port. The
 * URL route uses the trustAll trust manager and reads the captured chain back from certProvider,
 * which the constructors wire to the same object. The host route builds a fresh trust manager per
 * call. The public retrieval methods are synchronized because they all write the shared result
 * field, which verify also fills during the URL route.
 */
package ch.dunes.net;

import ch.dunes.log.IgnoredException;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLCertificateGetter implements HostnameVerifier {

	private static Logger log = LoggerFactory.getLogger(SSLCertificateGetter.class);

	private String serverUrl;
	private Proxy proxy;
	private Certificate[] result;
	private TrustManager trustAll;
	/**
	 * Must report the certificates seen by trustAll; if either setter replaces one, replace the
	 * other with a matching object.
	 */
	private SSLCertificatesProvider certProvider;

	public SSLCertificateGetter(String url) {
		serverUrl = url;
		AllowAllCertificateSavingTrustManager sslCertRetriever = new AllowAllCertificateSavingTrustManager();
		trustAll = sslCertRetriever;
		certProvider = sslCertRetriever;
	}

	public SSLCertificateGetter(String url, Proxy proxy) {
		serverUrl = url;
		this.proxy = proxy;
		AllowAllCertificateSavingTrustManager sslCertRetriever = new AllowAllCertificateSavingTrustManager();
		trustAll = sslCertRetriever;
		certProvider = sslCertRetriever;
	}

	public synchronized Certificate[] getPeerCertificatesByURL()
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		result = null;
		URL url = new URL(serverUrl);
		if (proxy != null) {
			result = retrieveCertificates(url, proxy);
		} else {
			result = retrieveCertificates(url);
		}
		return result;
	}

	Certificate[] retrieveCertificates(URL url) throws IOException {
		return retrieveCertificates(url, null);
	}

	int getPort(URL url) {
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		log.debug("Will use port number: {}", port);
		return port;
	}

	/**
	 * Failures to set up the context are rethrown unchecked, so callers see a RuntimeException
	 * rather than the declared checked exceptions.
	 */
	SSLSocketFactory prepareSocketFactory(TrustManager tm) {
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(new KeyManager[] {}, new TrustManager[] { tm }, new SecureRandom());
			return sc.getSocketFactory();
		} catch (KeyManagementException e) {
			log.error("Cannot create SSLContext.", e);
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			log.error("Cannot create SSLContext.", e);
			throw new RuntimeException(e);
		}
	}

	Certificate[] retrieveCertificates(URL url, Proxy proxy) throws IOException {
		result = null;
		URLConnection connection = null;
		try {
			SSLSocketFactory sslSocketFactory = prepareSocketFactory(trustAll);
			// The casts below mean the URL must use https; with a null proxy the default
			// connection selection applies.
			connection = proxy != null ? url.openConnection(proxy) : url.openConnection();
			((HttpsURLConnection) connection).setHostnameVerifier(this);
			((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.connect();
			// This replaces any chain that verify stored in result during connect with the one
			// captured by certProvider.
			result = certProvider.getServerCertificates();
		} catch (IOException e) {
			log.error(serverUrl, e);
			throw e;
		} finally {
			if (connection != null) {
				try {
					((HttpsURLConnection) connection).disconnect();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		return result;
	}

	public synchronized Certificate[] getPeerCertificatesByHost()
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		try {
			result = null;

			SSLContext sc = SSLContext.getInstance("SSL");
			AllowAllCertificateSavingTrustManager tm = new AllowAllCertificateSavingTrustManager();
			sc.init(null, new TrustManager[] { tm }, new SecureRandom());

			URL url = new URL(serverUrl);

			// The socket is closed by try-with-resources before the chain is read from tm, which
			// still holds it after the handshake.
			try (SSLSocket socket = (SSLSocket) sc.getSocketFactory().createSocket(url.getHost(), getPort(url))) {
				socket.startHandshake();
			}
			result = tm.getServerCertificates();
		} catch (IOException e) {
			log.error(e.getMessage() + ": " + serverUrl);
			throw e;
		}
		return result;
	}

	/**
	 * Falls back to the host route only when the URL route returns null or an empty array; an
	 * exception from the URL route propagates without any fallback.
	 */
	public synchronized Certificate[] getPeerCertificates() throws IOException, NoSuchAlgorithmException, KeyManagementException {
		Certificate[] res = getPeerCertificatesByURL();
		if (res != null && res.length > 0) {
			log.debug("Found {} certificates.", res.length);
			return res;
		} else {
			log.debug("Will attempt to retrieve certificates by host.");
			res = getPeerCertificatesByHost();
			return res;
		}
	}

	/**
	 * Keeps only X509Certificate entries in their original order; a null input array throws
	 * NullPointerException.
	 */
	public X509Certificate[] filterX509Certificates(Certificate[] certificates) {
		ArrayList<X509Certificate> x509Certificates = new ArrayList<X509Certificate>();
		for (Certificate certificate : certificates) {
			if (certificate instanceof X509Certificate) {
				x509Certificates.add((X509Certificate) certificate);
			}
		}
		return x509Certificates.toArray(new X509Certificate[x509Certificates.size()]);
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		try {
			// Called during connect; records the peer chain in result, leaving result unchanged
			// when the peer is unverified.
			result = session.getPeerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			IgnoredException.ignore(e);
		}

		return true;
	}

	public TrustManager getTm() {
		return trustAll;
	}

	public void setTm(TrustManager tm) {
		this.trustAll = tm;
	}

	public SSLCertificatesProvider getCertProvider() {
		return certProvider;
	}

	public void setCertProvider(SSLCertificatesProvider certProvider) {
		this.certProvider = certProvider;
	}

}
