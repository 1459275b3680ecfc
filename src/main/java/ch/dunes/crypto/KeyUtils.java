package ch.dunes.crypto;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;

import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.EncryptionException;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

/**
 * Simple helper wrapper around the dark side of the BouncyCastle API.
 * <p/>
 * Does NO validation of the ordering of PKI data in files.
 * <p/>
 * Handles <code>KeyPair</code>, <code>PrivateKey</code> and
 * <code>Certificate</code>.
 *
 */
public final class KeyUtils {

    /**
     * Filter prefix & suffix delimiters
     */
    private static final String SEPARATOR_BEGIN = "-----BEGIN ";
    private static final String SEPARATOR_END = "-----END ";

    /**
     * Created lazily on first use and never reset; the static field is not synchronized, so two
     * threads may each build a converter, which only costs an extra instance.
     */
    private static JcaPEMKeyConverter jcaPEMKeyConverter;

    /**
     * Static provider.
     */
    private static final Provider PROVIDER = new BouncyCastleProvider();

    /**
     * Register Bouncycastle provider.
     */
    static {
        // Registering in the static initializer makes the provider globally visible before any
        // method of this class runs; the explicit setProvider calls below still pin every
        // conversion to this same instance.
        Security.addProvider(PROVIDER);
    }

    /**
     * Static helpers only; no instances.
     */
    private KeyUtils() {
        // noop
    }

    /**
     * Encode stream with a certificate.
     *
     * @param certificate a certificate instance
     * @param out         a stream to output to
     * @throws IOException if unable to write to stream
     */
    public static void encode(Certificate certificate, Writer out)
            throws IOException {
        // Closing the PEM writer also closes the caller's Writer, so the caller cannot append
        // after this returns.
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(certificate);
        }
    }

    /**
     * Encode stream with a public/private key pair instance.
     *
     * @param certificate a certificate instance
     * @param privateKey  a private key instance; the key that is associated
     *                    with the certificate
     * @param out         a stream to output to
     * @throws IOException if unable to write to stream
     */
    public static void encode(Certificate certificate, PrivateKey privateKey, Writer out)
            throws IOException {
        // The key is written before the certificate; decoding does not depend on this order, but
        // files read elsewhere may expect it.
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(privateKey);
            writer.writeObject(certificate);
        }
    }

    /**
     * Decode stream and return results as a public/private key pair instance.
     * <p/>
     * Assumes there is only one certificate and only one private key in the
     * input stream. Cannot handle multiple entries.
     * <p/>
     * Assumes certificate and private key are <code>X509</code> versions.
     * <p/>
     * Encrypted input streams are not supported.
     *
     * @param in an input stream to read from
     * @return a handler instance, with key and certificate populated.
     * @throws IOException              if error occurs while reading the stream
     * @throws IllegalArgumentException if input stream is not suitable for
     *                                  extraction
     */
    public static IKeyCertHandler decode(Reader in) throws IOException {
        // A null password means any encrypted key in the stream ends in an
        // IllegalArgumentException instead of being skipped.
        return decode(in, null);
    }

    /**
     * Decode stream and return results as a handler instance.
     * <p/>
     * Assumes there is only one certificate and only one private key in the
     * input stream. Cannot handle multiple entries.
     * <p/>
     * Assumes certificate and private key are <code>X509</code> versions.
     * <p/>
     * May handle encrypted private key when password is provided.
     *
     * @param in       an input stream to read from
     * @param password a password to decrypt keys with
     * @return a handler instance, with key and certificate populated.
     * @throws IOException              if error occurs while reading the stream
     * @throws IllegalArgumentException if input stream is not suitable for
     *                                  extraction
     */
    public static IKeyCertHandler decode(Reader in, String password)
            throws IOException {
        // Each certificate or key found overwrites the previous one, so with several entries the
        // last of each kind wins.
        final KeyCertHandler handler = new KeyCertHandler();

        decode(in, new DecodingHandler() {

            @Override
            public void on(X509Certificate certificate) {
                handler.setCertificate(certificate);
            }

            @Override
            public void on(KeyPair keyPair) {
                // Only the private half is kept; the public key is taken from the certificate
                // instead.
                handler.setPrivateKey(keyPair.getPrivate());
            }

            @Override
            public void on(PrivateKey privateKey) {
                handler.setPrivateKey(privateKey);
            }
        }, password);

        return handler;
    }

    /**
     * Decode stream and return results as a handler instance.
     * <p/>
     * Assumes there is only one private key in the input stream. Cannot handle
     * multiple entries.
     * <p/>
     * Will process multiple certificates. All certificates are assumed to be
     * related and form a chain, although associated private key is only assumed
     * to belong to the first certificate in the stream.
     * <p/>
     * Assumes certificate and private key are <code>X509</code> versions.
     * <p/>
     * May handle encrypted private key when password is provided.
     *
     * @param in       an input stream to read from
     * @param password a password to decrypt keys with
     * @return a handler instance, with key and certificates populated.
     * @throws IOException              if error occurs while reading the stream
     * @throws IllegalArgumentException if input stream is not suitable for
     *                                  extraction
     */
    public static IKeyCertChainHandler decodeChain(Reader in, String password)
            throws IOException {
        // Certificates are appended in stream order, so the chain order is exactly the file order;
        // nothing checks that they link.
        final KeyCertChainHandler handler = new KeyCertChainHandler();

        decode(in, new DecodingHandler() {

            @Override
            public void on(X509Certificate certificate) {
                handler.addCertificate(certificate);
            }

            @Override
            public void on(KeyPair keyPair) {
                // A later key silently replaces an earlier one.
                handler.setPrivateKey(keyPair.getPrivate());
            }

            @Override
            public void on(PrivateKey privateKey) {
                handler.setPrivateKey(privateKey);
            }
        }, password);

        return handler;
    }

    /**
     * Decode stream.
     * <p/>
     * Assumes certificate and private key are X509 formatted.
     * <p/>
     * Must use same 'JCA provider' for both certificate and key conversions.
     * <p/>
     * May handle encrypted private key when password is provided.
     *
     * @param reader   an input stream to read from
     * @param handler  an object to callback upon conversion
     * @param password a password to decrypt keys with
     * @throws IOException              if error occurs while reading the stream
     * @throws IllegalArgumentException if error happens as public/private key
     *                                  could not be extracted.
     */
    public static void decode(Reader reader, DataHandler handler,
                              String password) throws IOException {
        // The parser closes the Reader passed in when this block ends.
        try (PEMParser pemParser = new PEMParser(reader)) {
            Object object;
            // Built once on the first encrypted traditional key and reused for later ones, since
            // the password never changes within a call.
            PEMDecryptorProvider pemDecryptorProvider = null;

            // Objects whose type does not match any branch, or whose type the handler cannot
            // accept, are skipped without error.
            while ((object = pemParser.readObject()) != null) {
                // private key with encryption
                if (object instanceof PEMEncryptedKeyPair
                        && handler instanceof KeyHandler) {
                    if (pemDecryptorProvider == null) {
                        // Checked only when an encrypted key is actually met, so unencrypted input
                        // decodes with a null or empty password.
                        if (password == null || password.length() == 0) {
                            throw new IllegalArgumentException(
                                    "Found encrypted key, but no password provided.");
                        }
                        pemDecryptorProvider = new JcePEMDecryptorProviderBuilder()
                                .setProvider(PROVIDER).build(password.toCharArray());
                    }

                    PEMEncryptedKeyPair pemEncryptedKeyPair = (PEMEncryptedKeyPair) object;
                    // The decrypted object replaces the encrypted one so the cast below sees a
                    // PEMKeyPair.
                    object = pemEncryptedKeyPair.decryptKeyPair(pemDecryptorProvider);
                    ((KeyHandler) handler)
                            .on(getJcaPEMKeyConverter().getKeyPair((PEMKeyPair) object));

                    // private key without encryption
                } else if (object instanceof PEMKeyPair
                        && handler instanceof KeyHandler) {
                    ((KeyHandler) handler)
                            .on(getJcaPEMKeyConverter().getKeyPair((PEMKeyPair) object));

                    // certificate
                } else if (object instanceof X509CertificateHolder
                        && handler instanceof CertificateHandler) {
                    // Certificates are converted with the same provider as keys so both come from
                    // one JCA provider.
                    X509CertificateHolder certificateHolder = (X509CertificateHolder) object;
                    JcaX509CertificateConverter converter =
                            new JcaX509CertificateConverter().setProvider(PROVIDER);
                    ((CertificateHandler) handler)
                            .on(converter.getCertificate(certificateHolder));

                    // PKCS#8 encrypted private key info
                } else if (object instanceof PKCS8EncryptedPrivateKeyInfo
                        && handler instanceof KeyHandler) {
                    // PKCS#8 encrypted keys build a fresh decryptor each time and check the
                    // password separately from the traditional branch.
                    PrivateKeyInfo privateKeyInfo =
                            toPrivateKeyInfo(
                                    (PKCS8EncryptedPrivateKeyInfo) object, password);

                    ((KeyHandler) handler)
                            .on(getJcaPEMKeyConverter().getPrivateKey(privateKeyInfo));

                    // encrypted private key info
                } else if (object instanceof EncryptedPrivateKeyInfo
                        && handler instanceof KeyHandler) {
                    // A raw encrypted key structure is wrapped into the PKCS#8 form and decrypted
                    // the same way.
                    PrivateKeyInfo privateKeyInfo =
                            toPrivateKeyInfo((EncryptedPrivateKeyInfo) object, password);

                    ((KeyHandler) handler)
                            .on(getJcaPEMKeyConverter().getPrivateKey(privateKeyInfo));

                    // private key info without encryption
                } else if (object instanceof PrivateKeyInfo
                        && handler instanceof KeyHandler) {
                    ((KeyHandler) handler)
                            .on(getJcaPEMKeyConverter()
                                    .getPrivateKey((PrivateKeyInfo) object));
                }
            }
        } catch (CertificateException ex) {
            // Malformed certificates surface as IllegalArgumentException, matching the documented
            // contract.
            throw new IllegalArgumentException(ex.getMessage(), ex);
        } catch (EncryptionException | PKCSException ex) {
            // A wrong password usually shows up only as a BadPaddingException deep in the cause
            // chain, so the chain is walked to find it.
            Throwable temp = ex;
            Throwable cause;
            String message = ex.getMessage();

            // scan exception chain to determine if wrong password provided
            for (; null != (cause = temp.getCause());) {
                // Stops on the padding error or when a cause refers to itself, which would
                // otherwise loop forever.
                if (cause instanceof BadPaddingException || temp == cause) {
                    break;
                }

                temp = cause;
            }

            if (cause instanceof BadPaddingException) {
                // Replaces the low-level message with one a user can act on; the original
                // exception stays attached as the cause.
                message = "Wrong password provided.";
            }

            throw new IllegalArgumentException(message, ex);
        } catch (OperatorCreationException e) {
            // Decryptor construction failures are also reported as unsuitable input.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Returns the shared converter, creating it on first call.
     */
    private static JcaPEMKeyConverter getJcaPEMKeyConverter() {
        if (jcaPEMKeyConverter == null) {
            jcaPEMKeyConverter =
                    new JcaPEMKeyConverter().setProvider(PROVIDER);
        }

        return jcaPEMKeyConverter;
    }

    /**
     * Adapts the ASN.1 structure to the PKCS#8 wrapper so both encrypted forms share one
     * decryption path.
     */
    private static PrivateKeyInfo toPrivateKeyInfo(
            EncryptedPrivateKeyInfo encPrivateKeyInfo, String password)
            throws PKCSException, OperatorCreationException {
        PKCS8EncryptedPrivateKeyInfo pkcs8EncPrivateKeyInfo =
                new PKCS8EncryptedPrivateKeyInfo(encPrivateKeyInfo);

        return toPrivateKeyInfo(pkcs8EncPrivateKeyInfo, password);
    }

    private static PrivateKeyInfo toPrivateKeyInfo(
            PKCS8EncryptedPrivateKeyInfo encPrivateKeyInfo, String password)
            throws PKCSException, OperatorCreationException {
        // An empty password is treated like a missing one.
        if (password == null || password.length() == 0) {
            throw new IllegalArgumentException(
                    "Found encrypted key, but no password provided.");
        }

        InputDecryptorProvider inputDecryptorProvider =
                new JceOpenSSLPKCS8DecryptorProviderBuilder()
                        .setProvider(PROVIDER).build(password.toCharArray());

        return encPrivateKeyInfo.decryptPrivateKeyInfo(inputDecryptorProvider);

    }

    /**
     * Filter input and return only valid stuff, such as public, private key and
     * certificate data. Anything outside of those boundaries is thrown away.
     *
     * @param reader a stream with data
     * @return filtered content
     * @throws IOException if unable to read
     */
    public static String filter(Reader reader) throws IOException {
        // Neither the Reader passed in nor the derived streams are closed here; the caller owns
        // the Reader.
        BufferedReader in = new BufferedReader(reader);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        String line;
        PrintStream out = null;
        PrintStream filteredOut = new PrintStream(buffer);

        while ((line = in.readLine()) != null) {
            // The END check comes first so the line is kept and collection stops on it.
            if (line.startsWith(SEPARATOR_END)) {
                // stop until next header
                filteredOut.println(line);
                // Text after an END line is dropped until the next BEGIN line.
                out = null;
            } else if (line.startsWith(SEPARATOR_BEGIN)) {
                // start collecting
                filteredOut.println(line);
                // A BEGIN line inside an open block just restarts collection; blocks are not
                // checked for matching types.
                out = filteredOut;
            } else {
                // copy only lines inside a block
                if (out != null) {
                    out.println(line);
                }
            }
        }

        filteredOut.flush();

        // Uses the platform default charset for both the print stream and this conversion, so
        // characters round-trip unchanged.
        return buffer.toString();
    }

    /**
     * Callback interface for all processed data.
     * It is marker interface for the delegates.
     */
    public interface DataHandler {
    }

    /**
     * Callback interface for all processed certificate data.
     */
    public interface CertificateHandler extends DataHandler {

        /**
         * Notify when certificate has been processed.
         *
         * @param certificate processed data
         */
        void on(X509Certificate certificate);
    }

    /**
     * Callback interface for all processed key data.
     */
    public interface KeyHandler extends DataHandler {

        /**
         * Notify when public/private key has been processed.
         *
         * @param keyPair processed data
         */
        void on(KeyPair keyPair);

        /**
         * Notify when private key has been processed.
         *
         * @param privateKey processed data
         */
        void on(PrivateKey privateKey);
    }

    /**
     * Callback interface for all processed data.
     */
    public interface DecodingHandler extends CertificateHandler, KeyHandler {

    }

    /**
     * Returns certificate chain and private key after decoding.
     */
    public interface IKeyCertChainHandler {

        /**
         * Provides access to the private key after decoding
         *
         * @return decoded private key
         */
        PrivateKey getPrivateKey();

        /**
         * Provides access to the certificate chain after decoding
         *
         * @return certificate chain
         */
        X509Certificate[] getCertificates();

    }

    /**
     * Returns processed certificate & private key.
     */
    public interface IKeyCertHandler {

        /**
         * Provides access to the private key after decoding.
         *
         * @return decoded private key
         */
        PrivateKey getPrivateKey();

        /**
         * Provides access to the certificate after decoding
         *
         * @return decoded certificate
         */
        X509Certificate getCertificate();
    }

    /**
     * Combines certificate & private key in one handler.
     */
    public static class KeyCertHandler implements IKeyCertHandler {

        private PrivateKey key;
        private X509Certificate cert;

        @Override
        public PrivateKey getPrivateKey() {
            return this.key;
        }

        @Override
        public X509Certificate getCertificate() {
            return this.cert;
        }

        public void setPrivateKey(PrivateKey key) {
            this.key = key;
        }

        public void setCertificate(X509Certificate cert) {
            this.cert = cert;
        }
    }

    /**
     * Combines certificate chain & private key in one instance.
     */
    public static class KeyCertChainHandler implements IKeyCertChainHandler {

        private PrivateKey key;
        private List<X509Certificate> certs;

        public KeyCertChainHandler() {
            this.certs = new ArrayList<X509Certificate>();
        }

        @Override
        public PrivateKey getPrivateKey() {
            return this.key;
        }

        @Override
        public X509Certificate[] getCertificates() {
            return this.certs.toArray(new X509Certificate[0]);
        }

        public void setPrivateKey(PrivateKey key) {
            this.key = key;
        }

        public void addCertificate(X509Certificate cert) {
            this.certs.add(cert);
        }
    }
}
