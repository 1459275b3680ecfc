/*
 * Supplies the server certificate chain captured during a TLS handshake.
 */
package ch.dunes.net;

import java.security.cert.X509Certificate;

public interface SSLCertificatesProvider {
	public X509Certificate[] getServerCertificates();
}
