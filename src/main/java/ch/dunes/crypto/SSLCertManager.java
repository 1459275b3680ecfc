/*
 * Keeps one Java KeyStore in memory, either loaded from a file or created empty, whose entry under
 * VCO_CERTIFICATE_ALIAS holds a private key and its certificate chain. The constructor registers
 * the Bouncy Castle provider, which the static generateCertificate needs for RSA key generation
 * and signing. createNewCertificate and replaceSslCertificate overwrite that entry in memory only;
 * changes reach disk when store is called. One password, read once from the ks.password system
 * property when the class loads, protects both the store file and the key entry.
 */
package ch.dunes.crypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * SSLCertManager manages the private key store for keeping private keys
 */
public class SSLCertManager {

	/** Alias of the SSL certificate entry in the keystore */
	public static final String VCO_CERTIFICATE_ALIAS = "dunes";

	/** Size of the generated RSA keys */
	private static final int KEY_SIZE = 2048;

	@Deprecated
    public static final String SIGNATURE_ALGORITHM_SHA1WITHRSA = "SHA1WITHRSA";
	/**
	 * Default used by generateCertificate and createNewCertificate when the entry's signature
	 * algorithm is blank.
	 */
	public static final String SIGNATURE_ALGORITHM_SHA256WITHRSA = "SHA256WITHRSA";
	public static final String SIGNATURE_ALGORITHM_SHA512WITHRSA = "SHA512WITHRSA";

	/** Number of days the certificate is valid */
	private static int CA_VALIDITY_DAYS = 3650;

	/** default password to use for creating the keystore keys */
	private static char[] ksPassword;


	static {
		// Read only once, when the class loads, so later changes to the property have no effect on
		// the loaded class.
		final String prop = System.getProperty("ks.password");

		if (prop != null) {
			ksPassword = prop.toCharArray();
		} else {
			// Without the property, this built-in default protects both the store file and every
			// key entry.
			ksPassword = new char[] { 'c', 'h', 'a', 'n', 'g', 'e', 'i', 't' };
		}
	}

	/** keystore instance */
	private final KeyStore keyStore;

	/**
	 * Default constructor
	 *
	 * @param keyStoreFile
	 *            key store file
	 * @throws SSLCertManagerException
	 */
	public SSLCertManager(final File keyStoreFile) throws SSLCertManagerException {

	    // Declared outside the try so the finally block can close it on every path; it stays null
	    // when the file does not exist.
	    InputStream keyStoreInputStream = null;

		try {
			// Registering first lets the "BC" provider name used by generateCertificate resolve.
			addBouncyCastleProvider();
			this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

			if (keyStoreFile.exists()) {
				try {
					keyStoreInputStream = new BufferedInputStream(new FileInputStream(keyStoreFile));
					// KeyStore.load also reports a wrong password as IOException, so a non-empty
					// file opened with the wrong password is rethrown by the handler below.
					this.keyStore.load(keyStoreInputStream, ksPassword);
				} catch (final IOException e) {
					// an existing but empty KeyStore file (EOFException for JKS, a plain IOException
					// for PKCS#12) gets an empty keystore written to it; other files keep the error
					if (keyStoreFile.length() > 0) {
						// The rethrown exception reaches the outer multi-catch and is wrapped in
						// SSLCertManagerException.
						throw e;
					}
					this.keyStore.load(null, ksPassword);
					// The empty keystore is written back at once, so the next start reads a valid
					// file instead of failing again.
					store(keyStoreFile);
				}
			} else {
				// A missing file gives an empty in-memory store, and nothing is written until
				// store is called.
				this.keyStore.load(null);
            }

		} catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
			// A failure in the inner store call is already an SSLCertManagerException, so it
			// passes through without this wrapping.
			throw new SSLCertManagerException(e);
        } finally {
            // Runs even when load failed; closeQuietly also accepts the null left by the
            // missing-file branch.
            IOUtils.closeQuietly(keyStoreInputStream);
		}
	}

	/**
	 * Add the 'org.bouncycastle.jce.provider.BouncyCastleProvider' class to the JVM security providers used by the Orchestrator
	 *
	 * @throws SSLCertManagerException
	 */
	private void addBouncyCastleProvider() throws SSLCertManagerException {
		try {
			@SuppressWarnings("unchecked")
			final Class<Provider> clazz = (Class<Provider>) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");

			if (clazz != null) {
				// Security.addProvider returns -1 and changes nothing when a provider with the
				// same name is already installed, so creating several managers does not add
				// duplicates.
				final Provider bouncyCastleProvider = clazz.newInstance();
				Security.addProvider(bouncyCastleProvider);
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			throw new SSLCertManagerException("Unable to add class 'org.bouncycastle.jce.provider.BouncyCastleProvider' as a Security provider, reason : " + e.getMessage(), e);
		}

	}

	/**
	 * Check if there is a default key pair
	 * @return true if the default key pair exists
	 * @throws SSLCertManagerException
	 */
	public boolean hasDefaultKeyPair() throws SSLCertManagerException {
		try {
			// Only a certificate under the alias is checked for, not whether a private key is
			// stored with it.
			return null != this.keyStore.getCertificate(VCO_CERTIFICATE_ALIAS);
		} catch (final KeyStoreException e) {
			throw new SSLCertManagerException(e);
		}
	}

	/**
	 * Retrieve a certificate. The default one for the user interface
	 * @return a certificate
	 * @throws KeyStoreException
	 */
	public Certificate getCertificate() throws KeyStoreException {
		// Returns null when no entry exists under the alias.
		return this.keyStore.getCertificate(VCO_CERTIFICATE_ALIAS);
	}


	/**
	 * Builds a self-signed certificate: issuer and subject are the same principal built from the
	 * entry, and it is signed with the new private key. No keystore is touched, so no instance is
	 * needed. Since the method declares no checked exceptions, SSLCertManagerException must be
	 * unchecked.
	 */
	public static KeyStoreUtils.KeyChainHolder generateCertificate(final CertificateEntry entry, boolean alternatives) {

		try {
			final X500Principal principal = KeystoreHelper.createX500PrincipalFromEntry(entry);

			// A null or blank name falls back to SHA256WITHRSA; any other name goes to the
			// generator unchanged.
			final String signatureAlgorithm = StringUtils.isNotBlank(entry.getSignatureAlgorithm()) ?
					entry.getSignatureAlgorithm() : SSLCertManager.SIGNATURE_ALGORITHM_SHA256WITHRSA;

			// Needs the "BC" provider already registered, which the constructor does; otherwise
			// the NoSuchProviderException is wrapped and thrown.
			final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
			generator.initialize(KEY_SIZE);

			final KeyPair pair = generator.generateKeyPair();
			final PublicKey pub = pair.getPublic();
			final PrivateKey priv = pair.getPrivate();
			final X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
			certGen.setPublicKey(pub);
			certGen.setIssuerDN(principal);
			certGen.setSubjectDN(principal);
			certGen.setSignatureAlgorithm(signatureAlgorithm);
			// The serial number comes from the clock in milliseconds, so it grows with each later
			// call.
			certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));

			final long validityInDays = SSLCertManager.CA_VALIDITY_DAYS;
			// 3650 days × 86,400,000 ms = 315,360,000,000 ms; the long literals keep the product
			// from overflowing an int.
			final long validityMs = (validityInDays * 24L * 60L * 60L * 1000L);

			// Backdated by one day (86,400,000 ms), so a peer whose clock is up to a day behind
			// still sees the certificate as valid.
			final Date notBefore = new Date(System.currentTimeMillis() - (1L * 24L * 60L * 60L * 1000L));
			final Date after = new Date(System.currentTimeMillis() + validityMs);

			certGen.setNotBefore(notBefore);
			certGen.setNotAfter(after);

			// Both extensions are marked critical: the key is limited to signatures and key
			// encipherment, and the certificate to TLS server authentication.
			final KeyUsage keyUsage = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
			certGen.addExtension(X509Extensions.KeyUsage, true, keyUsage);

			final ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth);
			certGen.addExtension(X509Extensions.ExtendedKeyUsage, true, extendedKeyUsage);
			if (alternatives) {
				// generateNewCertificate always asks for the alternative names.
				KeystoreHelper.fillSSLAlternativeNames(certGen);
			}

			X509Certificate[] certChain = new X509Certificate[1];
			// The chain holds only this one certificate, and its X509Certificate[] array type lets
			// createNewCertificate cast getChain() back.
			certChain[0] = certGen.generate(priv, "BC");
			return new KeyStoreUtils.KeyChainHolder(priv, certChain);
		} catch (NoSuchAlgorithmException | NoSuchProviderException | CertificateEncodingException | InvalidKeyException | IllegalStateException | SignatureException e) {
			throw new SSLCertManagerException(e);
		}

	}

	/**
	 * Forces a replacement: it uses a default entry, turns alternative names on and sets override,
	 * so any existing key pair is discarded.
	 */
	public X509Certificate[] generateNewCertificate() throws SSLCertManagerException {
		return createNewCertificate(new CertificateEntry(), true, true);
	}


    /**
     * Generate a new key pair and certificate.
     * @throws SSLCertManagerException
     */
    public X509Certificate[] createNewCertificate(CertificateEntry entry, boolean alternatives,
            boolean override) throws SSLCertManagerException {
        
        if (entry == null) {
            entry = new CertificateEntry();
        }

		// Without override, an existing entry is kept and null is returned, so callers must read
		// null as "nothing generated".
		if (!hasDefaultKeyPair() || override) {
			// The default is written into the caller's entry object, so the caller sees the change
			// after the call.
			if (StringUtils.isBlank(entry.getSignatureAlgorithm())) {
				entry.setSignatureAlgorithm(SSLCertManager.SIGNATURE_ALGORITHM_SHA256WITHRSA);
			}

			try {
				final KeyStoreUtils.KeyChainHolder holder = generateCertificate(entry, alternatives);

				this.keyStore.deleteEntry(VCO_CERTIFICATE_ALIAS);
				// Only the in-memory store changes; call store to persist the new key pair.
				this.keyStore.setKeyEntry(VCO_CERTIFICATE_ALIAS, holder.getKey(), ksPassword, holder.getChain());
				return (X509Certificate[]) holder.getChain();

			} catch (KeyStoreException | IllegalStateException e) {
				throw new SSLCertManagerException(e);
			}

		}

		return null;
	}

	public void replaceSslCertificate(KeyStoreUtils.KeyChainHolder holder) throws SSLCertManagerException {
		// A holder without a private key is rejected before anything is deleted, so the current
		// entry survives.
		if ((holder == null) || (holder.getKey() == null)) {
			throw new SSLCertManagerException("No private key is provided as a replacement of the Orchestrator SSL certificate.");
		} else {
			try {
				this.keyStore.deleteEntry(VCO_CERTIFICATE_ALIAS);
				// The key is protected with the same shared password createNewCertificate uses.
				this.keyStore.setKeyEntry(VCO_CERTIFICATE_ALIAS, holder.getKey(), ksPassword, holder.getChain());
			} catch (KeyStoreException e) {
				throw new SSLCertManagerException(e);
			}
		}
	}

	/**
	 * Save the keystore onto the file system
	 * @param keyStoreFile
	 * @throws SSLCertManagerException
	 */
	public void store(final File keyStoreFile) throws SSLCertManagerException {

	    OutputStream keyStoreOutputStream = null;

		try {
			// FileOutputStream truncates an existing file, so the whole store is rewritten.
			keyStoreOutputStream = new BufferedOutputStream(new FileOutputStream(keyStoreFile));
			// Uses the password the constructor loads with, so the file opens on the next start
			// only while ks.password stays the same.
			this.keyStore.store(keyStoreOutputStream, ksPassword);

		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			throw new SSLCertManagerException(e);
        } finally {
            IOUtils.closeQuietly(keyStoreOutputStream);

		}
	}

	/**
	 * Number of entries in the keystore
	 */
	public int size() throws SSLCertManagerException {
		try {
			return this.keyStore.size();
		} catch (final KeyStoreException e) {
			throw new SSLCertManagerException(e);
		}
	}

	/**
	 * Compute the hex encoded fingerprint of a certificate with the given digest algorithm
	 *
	 * @throws CertificateEncodingException
	 * @throws NoSuchAlgorithmException
	 */
	public static String getCertFingerPrint(final String type, final Certificate certificate) throws CertificateEncodingException, NoSuchAlgorithmException {
		// The digest is computed over the certificate's encoded form.
		final byte[] encoded = certificate.getEncoded();

		// type is a MessageDigest algorithm name such as "SHA-256"; an unknown name throws
		// NoSuchAlgorithmException to the caller.
		final MessageDigest messageDigest = MessageDigest.getInstance(type);
		final byte[] digest = messageDigest.digest(encoded);

		return KeystoreHelper.hexIt(digest);
	}


	public static char[] getKeystorePassword() {
		// Returns a copy, so callers can clear or change their array without altering the shared
		// password.
		return Arrays.copyOf(ksPassword, ksPassword.length);
	}
}
