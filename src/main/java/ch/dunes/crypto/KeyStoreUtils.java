/*
 * Moves SSL key material between forms. getKeyChainFromKeyStore opens a keystore file and packs
 * the key and chain stored under an alias into a KeyChainHolder. parseCertificateForPrivateKey
 * puts a holder into a throwaway in-memory keystore to read its X509 certificate back. Checked
 * security and I/O errors on these paths become SSLCertManagerException. A holder round-trips
 * through Java serialization, and reading back accepts only a fixed set of key, certificate and
 * value classes.
 */
package ch.dunes.crypto;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyRep;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class KeyStoreUtils
{
	/**
     * Loads the keystore as a {@link KeyChainHolder} from the provided keystore file, using provided keystore password and SSL key alias.
     * 
     * @param keyStoreFile
     *            the keystore file containing the private key chain and certificate.
     * @param keyStorePassword
     *            password to access the keystore
     * @param sslAlias
     *            alias of the SSL certificate entry to be imported in the keystore.
     * @param keyPassword
     *            (optional) password to access the key inside the keystore.
     * @return the {@link KeyChainHolder} extracted from the provided keystore file.
     *
     * @throws SSLCertManagerException
     *             in case the provided keystore cannot be imported or the keystore doesn't contain the provided private key.
     */
	public static KeyChainHolder getKeyChainFromKeyStore(File keyStoreFile, String keyStorePassword, String sslAlias, String keyPassword)
            throws SSLCertManagerException
    {
        // Checked first, so a missing alias fails before the file is opened.
        if (sslAlias == null)
        {
            throw new SSLCertManagerException("Alias for the imported SSL certificate contained in the keystore must be provided.");
        }

        try
        {
            KeyStore sslKeyStore = toKeyStore(keyStoreFile, keyStorePassword);
            Key key = sslKeyStore.getKey(sslAlias, keyPassword != null ? keyPassword.toCharArray() : null);
            // getKey returns null when the alias is absent or holds no key, which becomes a
            // descriptive error instead of an empty holder.
            if (key == null)
            {
                throw new SSLCertManagerException("No private key for the provided alias: '" + sslAlias
                        + "' is found in the provided keystore.");
            }

            // getCertificateChain returns null for entries without a chain, such as a secret key
            // entry, so the holder's chain may be null.
            Certificate[] chain = sslKeyStore.getCertificateChain(sslAlias);
            return new KeyChainHolder(key, chain);
        }
        catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException | CertificateException | IOException e)
        {
            throw new SSLCertManagerException(e);
        }
    }
	
	/**
     * Reads the certificate contained in the key holder and returns a X509 compliant {@link Certificate} instance.
     *
     */
    public static X509Certificate parseCertificateForPrivateKey(KeyChainHolder holder) throws SSLCertManagerException
    {
        try
        {
            // The random alias and password are never exposed, so the temporary entry cannot
            // collide with or depend on caller values.
            String alias = UUID.randomUUID().toString();
            String password = UUID.randomUUID().toString();

            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initialises an empty keystore; setKeyEntry on an uninitialised store
            // throws KeyStoreException.
            keystore.load(null);
            // A private key needs a non-null chain here, or setKeyEntry rejects it.
            keystore.setKeyEntry(alias, holder.getKey(), password.toCharArray(), holder.getChain());
            // For a key entry, getCertificate returns the first certificate of the chain, the one
            // matching the key.
            return (X509Certificate) keystore.getCertificate(alias);
        }
        catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e)
        {
            throw new SSLCertManagerException("The provided key and certificate are not valid to be set as a Keystore key entry.", e);
        }
    }
    
	private static KeyStore toKeyStore(File file, String keyStorePassword) throws NoSuchAlgorithmException, CertificateException,
            IOException, KeyStoreException
    {
        InputStream ksInputStream = null;
        try
        {

            ksInputStream = new BufferedInputStream(new FileInputStream(file));
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            // With a null password the keystore still loads, but its integrity is not checked.
            if (keyStorePassword != null)
            {
                keystore.load(ksInputStream, keyStorePassword.toCharArray());
            }
            else
            {
                keystore.load(ksInputStream, null);
            }
            return keystore;
        }
        finally
        {
            // Closing in finally releases the file even when loading fails, and quietly, so a
            // close error cannot mask the original exception.
            IOUtils.closeQuietly(ksInputStream);
        }
    }
	
	
    /**
     * Serializable carrier for a key and its chain; both are kept by reference, so the getters
     * return the same objects.
     */
    public static class KeyChainHolder implements Serializable
    {

        private static final long serialVersionUID = 1L;
        private Key key;
        private Certificate[] chain;


		public KeyChainHolder(Key key, Certificate[] chain)
        {
            this.key = key;
            this.chain = chain;
        }

        public Key getKey()
        {
            return key;
        }

        public Certificate[] getChain()
        {
            return chain;
        }

        public static byte[] serializeHolder(KeyChainHolder holder) throws IOException
        {
        	ByteArrayOutputStream out = null;
			out = new ByteArrayOutputStream();
            ObjectOutputStream stream = new ObjectOutputStream(out);
            stream.writeObject(holder);
            // flush moves the ObjectOutputStream's buffered block data into out; without it
            // toByteArray could return a truncated stream.
            stream.flush();
            
            return out.toByteArray();
        }
        
        public static KeyChainHolder deserializeHolder(byte[] data) throws ClassNotFoundException, IOException
        {
        	ByteArrayInputStream in = new ByteArrayInputStream(data);
            // resolveClass runs for every class descriptor in the stream, superclasses included,
            // so an unlisted class is refused before any instance of it is built.
            ObjectInputStream stream = new ObjectInputStream(in)
            {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    Class<?> cls = super.resolveClass(desc);
                    if (!isAllowedClass(cls))
                    {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in key chain data");
                    }
                    return cls;
                }
            };
            // The cast fails with ClassCastException if the top object is another allowed type,
            // for example a bare String.
            return (KeyChainHolder)stream.readObject();
        }

        /**
         * Arrays are unwrapped to their component type, so Certificate[] is judged as Certificate
         * and byte[] as byte. Number and Enum are listed because the superclass descriptors of
         * BigInteger and of the KeyRep.Type enum are resolved too. The certificate replacement
         * class is matched by name because it is a protected nested class of Certificate.
         */
        private static boolean isAllowedClass(Class<?> cls)
        {
            while (cls.isArray())
            {
                cls = cls.getComponentType();
            }
            return cls.isPrimitive() || cls == KeyChainHolder.class || cls == String.class || cls == BigInteger.class
                    || cls == Number.class || cls == Enum.class
                    || Key.class.isAssignableFrom(cls) || Certificate.class.isAssignableFrom(cls)
                    || KeyRep.class.isAssignableFrom(cls) || cls == KeyRep.Type.class
                    || cls.getName().equals(Certificate.class.getName() + "$CertificateRep");
        }
	}
}
