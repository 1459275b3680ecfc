/*
 * Loads one keystore from a datasource when constructed and keeps it, unchanged, for the object's
 * life. Static helpers make DES keys and ciphers and RSA encrypters, read certificates, and verify
 * SHA256withRSA signatures. Instance methods find the self entry anew on every call by scanning
 * the keystore's aliases, and ask the password source for the pass phrase each time it is needed.
 * A signature from createSignature verifies with verifySignature and the self certificate. Data
 * encrypted with createPublicKeyCipherEncrypter for that certificate's key decrypts with
 * createSelfPrivateCipherDecrypter.
 */
package ch.dunes.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.io.output.CloseShieldOutputStream;

/**
 * Signs, encrypts and decrypts with the keys of one keystore. "Self" is the keystore's own key
 * pair: its first entry holding a private key with a certificate, protected by the keystore pass
 * phrase. The self secret key is the DES key derived from that pass phrase, the same key
 * {@link #createSecretKey(String)} gives for it.
 */
public class KeyStoreManager
{
	/**
	 * This name is given alone to Cipher.getInstance, so the provider's default mode and padding
	 * for DES apply to both encryption and decryption.
	 */
	private static final String SECRET_KEY_ALGORITHM = "DES";
	private static final String PUBLIC_KEY_CIPHER = "RSA/ECB/PKCS1Padding";
	/**
	 * Shared by createSignature and verifySignature, so signatures made here verify only with this
	 * same algorithm.
	 */
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	private final KeyStore keyStore;
	private final KeyStorePasswordSource passwordSource;

	/**
	 * Loads the keystore of the datasource, opened with the pass phrase of the password source;
	 * fails when the datasource holds none.
	 */
	public KeyStoreManager(KeyStoreDatasource datasource, KeyStorePasswordSource passwordSource) throws KeyStoreManagerException
	{
		this.passwordSource = passwordSource;
		try
		{
			KeyStoreDatasource.Keystore stored = datasource.loadKeyStore();
			if (stored == null || stored.ks == null)
			{
				throw new KeyStoreManagerException("The datasource holds no keystore");
			}
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// The pass phrase that checks the store here later unlocks the self private key, so
			// the key entry must be protected by that same pass phrase.
			keyStore.load(new ByteArrayInputStream(stored.ks), passwordSource.getKeyStorePassPhrase());
		}
		catch (IOException | GeneralSecurityException e)
		{
			// Stream and security failures of the load are wrapped, and the original exception is
			// kept as the cause.
			throw new KeyStoreManagerException("Unable to load the keystore, reason : " + e.getMessage(), e);
		}
	}

	/**
	 * DES key derived from the first 8 bytes of the SHA-256 digest of the UTF-8 password, so any
	 * password length gives a key and the same password always gives the same key.
	 */
	public static SecretKey createSecretKey(String password) throws NoSuchAlgorithmException, InvalidKeyException,
			InvalidKeySpecException
	{
		// SHA-256 gives 32 bytes and DES_KEY_LEN is 8, so bytes 0 to 7 of the digest form the key.
		// A null password throws before any digest is made.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		return SecretKeyFactory.getInstance(SECRET_KEY_ALGORITHM).generateSecret(new DESKeySpec(Arrays.copyOf(digest, DESKeySpec.DES_KEY_LEN)));
	}

	/**
	 * DES cipher in the given {@link Cipher} mode; its algorithm name is exactly "DES".
	 */
	public static Cipher createSecretKeyCipher(int mode, Key key) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException
	{
		Cipher cipher = Cipher.getInstance(SECRET_KEY_ALGORITHM);
		cipher.init(mode, key);
		return cipher;
	}

	/**
	 * RSA cipher encrypting for the owner of the public key; one call of doFinal takes at most the
	 * key size in bytes less 11.
	 */
	public static Cipher createPublicKeyCipherEncrypter(PublicKey key) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException
	{
		Cipher cipher = Cipher.getInstance(PUBLIC_KEY_CIPHER);
		// For example, a 2048-bit RSA key is 256 bytes, so one doFinal takes at most 245 bytes of
		// plain data.
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher;
	}

	/**
	 * Reads one certificate, DER or PEM encoded.
	 */
	public static X509Certificate loadCertificate(InputStream in) throws CertificateException
	{
		// Only the first certificate in the stream is read, and the stream is not closed here.
		return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
	}

	/**
	 * True when the signature was made by {@link #createSignature(byte[])} over the data with the
	 * private key of the certificate.
	 */
	public static boolean verifySignature(X509Certificate certificate, byte[] signature, byte[] data)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
	{
		Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
		verifier.initVerify(certificate);
		verifier.update(data);
		return verifier.verify(signature);
	}

	/**
	 * Subject name of the self certificate.
	 */
	public String getSelfName() throws KeyStoreException
	{
		return getSelfCertificate().getSubjectDN().getName();
	}

	/**
	 * Signs with the self private key under SHA256withRSA; the key is looked up and unlocked with
	 * the pass phrase on every call.
	 */
	public byte[] createSignature(byte[] data) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
			SignatureException
	{
		Signature signature = new SignatureFactoryImpl(getSelfPrivateKey()).getSignature(SIGNATURE_ALGORITHM);
		signature.update(data);
		return signature.sign();
	}

	/**
	 * Writes the self certificate, DER encoded, or PEM encoded when base64 is true; the stream is
	 * left open.
	 */
	public void exportSelfCertificate(OutputStream out, boolean base64) throws KeyStoreException, CertificateEncodingException,
			IOException
	{
		// The certificate is looked up before anything is written, so a keystore without a key
		// pair fails without touching the stream.
		X509Certificate certificate = getSelfCertificate();
		if (base64)
		{
			// KeyUtils closes its writer; the shield keeps the caller's stream open.
			KeyUtils.encode(certificate, new OutputStreamWriter(CloseShieldOutputStream.wrap(out), StandardCharsets.US_ASCII));
		}
		else
		{
			out.write(certificate.getEncoded());
		}
		// Flushed in both branches, and the stream is left open for the caller.
		out.flush();
	}

	/**
	 * DES decrypter with the self secret key, for data encrypted with the keystore pass phrase as
	 * password.
	 */
	public Cipher createSelfSecretCipherDecrypter() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidKeySpecException
	{
		char[] passPhrase = passwordSource.getKeyStorePassPhrase();
		// Goes through createSecretKey, so text encrypted in ENCRYPT_MODE by a cipher built from
		// createSecretKey with the same pass phrase decrypts with this one.
		return createSecretKeyCipher(Cipher.DECRYPT_MODE, createSecretKey(new String(passPhrase)));
	}

	/**
	 * RSA decrypter with the self private key, for data encrypted for the self certificate.
	 */
	public Cipher createSelfPrivateCipherDecrypter() throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, NoSuchPaddingException, InvalidKeyException
	{
		Cipher cipher = Cipher.getInstance(PUBLIC_KEY_CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, getSelfPrivateKey());
		return cipher;
	}

	private String getSelfAlias() throws KeyStoreException
	{
		// Aliases come in the keystore implementation's order, so with several key pairs the first
		// one listed is self. Secret key entries have no certificate and are skipped.
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements())
		{
			String alias = aliases.nextElement();
			if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) != null)
			{
				return alias;
			}
		}
		// Reached for an empty keystore, or for one that holds only trusted certificates or secret
		// keys.
		throw new KeyStoreException("The keystore holds no key pair");
	}

	private X509Certificate getSelfCertificate() throws KeyStoreException
	{
		return (X509Certificate)keyStore.getCertificate(getSelfAlias());
	}

	private PrivateKey getSelfPrivateKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		// The two self lookups scan the aliases separately and agree because the keystore is never
		// changed after loading. A key protected by a password other than the store's fails with
		// UnrecoverableKeyException.
		return (PrivateKey)keyStore.getKey(getSelfAlias(), passwordSource.getKeyStorePassPhrase());
	}
}
