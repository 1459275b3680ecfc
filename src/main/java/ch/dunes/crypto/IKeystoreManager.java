/*
 * Declares what a keystore manager offers. It can give its own name and certificate, and test
 * whether a certificate is its own, present or trusted. It looks certificates up by X.500 owner
 * name or by import name. It can also decrypt a stream, rebuild a secret key from raw bytes for a
 * named algorithm, and create a signature factory. Most methods report keystore access problems
 * through KeyStoreException.
 */
package ch.dunes.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.SecretKey;

import sun.security.x509.X500Name;

public interface IKeystoreManager
{

    public String getSelfName() throws KeyStoreException;

    public boolean isSelfCertificate(X509Certificate cert) throws KeyStoreException;

    public boolean hasCertificate(X509Certificate cert) throws KeyStoreException;

    public boolean isTrusted(Certificate cert) throws KeyStoreException;

    /**
     * Reads from in and writes the result to out. The only checked failure this signature allows
     * is KeyStoreManagerException.
     */
    public void decryptFromConsumer(InputStream in, OutputStream out) throws KeyStoreManagerException;

    public SecretKey readSecretKey(byte[] keydata, String algorithm) throws NoSuchAlgorithmException, InvalidKeyException,
            InvalidKeySpecException;

    public SignatureFactory createSignatureFactory() throws KeyStoreException;

    public X509Certificate getCertificateWithName(X500Name x500Owner) throws KeyStoreException;
    
    public List<X509Certificate> getAllCertificatesWithName(X500Name owner) throws KeyStoreException;

	/**
	 * Returns an array for a single import name, so several certificates can sit under one name.
	 */
	public X509Certificate[] getAllImportedCertificates(String certName)
			throws KeyStoreException;
	
	public X509Certificate getSelfCertificate() throws KeyStoreException;
}
