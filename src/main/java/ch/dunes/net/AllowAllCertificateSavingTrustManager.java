/*
 * Acts as an X509ExtendedTrustManager that lets every TLS handshake pass, while each server-side
 * check records the chain it was given, so getServerCertificates can return it after the
 * handshake. All three checkServerTrusted variants write the same field, so the last handshake
 * through this instance wins. The client checks and the issuer list do nothing.
 */
package ch.dunes.net;

import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Trust manager that accepts every certificate chain and keeps the last server chain it was
 * shown, so the certificates of a server can be fetched without trusting them first. Never use it
 * for a connection that carries data.
 */
public class AllowAllCertificateSavingTrustManager extends X509ExtendedTrustManager implements SSLCertificatesProvider {

	/**
	 * Volatile because the handshake thread writes it and another thread may read it afterwards;
	 * the array is kept exactly as passed in.
	 */
	private volatile X509Certificate[] serverCertificates;

	/**
	 * The chain of the last server handshake, or null when no handshake has reached the trust
	 * check yet.
	 */
	@Override
	public X509Certificate[] getServerCertificates() {
		return serverCertificates;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		serverCertificates = chain;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
		serverCertificates = chain;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		serverCertificates = chain;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// every client chain is accepted
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
		// every client chain is accepted
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		// every client chain is accepted
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
