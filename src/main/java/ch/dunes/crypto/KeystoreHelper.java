/*
 * Manages the application's certificate keystore file and builds X.509 naming data. To add a
 * certificate, the code loads the whole keystore from the configured path, adds a
 * trusted-certificate entry under a given or generated alias, and stores everything back with the
 * same passphrase. Thumbprints are SHA-1 digests of the DER encoding, written as colon-separated
 * uppercase hex. Other helpers read one attribute out of a distinguished-name string, build
 * X500Principals from a fixed template or from a CertificateEntry with defaults, add subject
 * alternative names to a certificate generator, and decode a subject-alternative-name extension
 * into tag/value lists.
 */
package ch.dunes.crypto;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.StringUtil;
import ch.dunes.util.VSOPathConstants;
import ch.dunes.util.network.IPHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static, and the class keeps no state besides constants set when the class is
 * loaded.
 */
public class KeystoreHelper {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(KeystoreHelper.class);
    /**
     * Default X500Principal used by the platform.
     */
    private static final String X500PRINCIPAL_TEMPLATE =
            "CN=%s, OU=ExampleCorp, O=ExampleCorp, C=US";

    /**
     * Read once at class initialization from the ks.password system property, with a built-in
     * fallback; setting the property later has no effect. Both loadDunesKeyStore and
     * saveDunesKeyStore use it, so a keystore written here stays readable with the same value.
     */
    private static final char[] PASSPHRASE_JSSECACERTS =
            System.getProperty("ks.password", "dunesdunes").toCharArray();

    public static String getThumbprint(java.security.cert.Certificate cert) {
        try {
            // The DER encoding is hashed with SHA-1 and rendered by hexIt; a missing algorithm or
            // an encoding failure yields an empty string instead of an exception.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] der = cert.getEncoded();
            md.update(der);
            byte[] digest = md.digest();
            return hexIt(digest);
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (CertificateEncodingException e) {
            return "";
        }

    }

    public static String[] getThumbprints(X509Certificate[] certificates) {
        // A null array gives null, not an empty array; otherwise the result holds one thumbprint
        // per certificate, in the same order.
        if (certificates == null) {
            return null;
        }
        String[] res = new String[certificates.length];
        int i = 0;
        for (X509Certificate cert : certificates) {
            res[i++] = getThumbprint(cert);
        }

        return res;
    }

    public static void addCertificateToDunesKeyStore(Certificate cert)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        // Passing a null alias lets the overload generate a unique alias, or skip a certificate
        // that is already present.
        addCertificateToDunesKeyStore(cert, null);
    }

    public static boolean addCertificateToDunesKeyStor(File file) {
        try {
            // Exactly one certificate is read from the file. The cast fails for non-X.509 types
            // and, like any other failure here, is caught, logged and reported as false.
            FileInputStream certIs = new FileInputStream(file);
            try {
                X509Certificate cert = (X509Certificate) CertificateFactory
                        .getInstance("X509").generateCertificate(certIs);
                KeystoreHelper.addCertificateToDunesKeyStore(cert, null);
            } finally {
                certIs.close();
            }
            return true;
        } catch (Exception e) {
            LOGGER.warn("Error saving Certificate.", e);
            return false;
        }
    }

    /**
     * Adds the certificate to the application keystore. When no alias is
     * given, a unique one is generated.
     */
    public static void addCertificateToDunesKeyStore(Certificate cert,
                                                     String alias)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        KeyStore keyStore = loadDunesKeyStore();

        String newAlias = null;
        // Generate unique alias in case it is not set
        if (StringUtil.isBlank(alias)) {
            // getCertificateAlias returns the alias of an entry whose certificate equals cert.
            // Importing the same certificate twice without an alias therefore leaves the keystore
            // untouched and skips the save.
            newAlias = keyStore.getCertificateAlias(cert);
            if (newAlias != null) {
                LOGGER.warn(
                        "Certificate[{}] is already imported under " + "'{}' alias",
                        getThumbprint(cert), newAlias);
                return;
            }
            newAlias = "ssl:_imported_";
            String rootAlias = newAlias;
            int cnt = 1;
            // Probes ssl:_imported_, then ssl:_imported_1, _2 and so on; with the first two taken,
            // cnt reaches 2 and the loop stops at ssl:_imported_2.
            while (keyStore.getCertificate(newAlias) != null) {
                newAlias = rootAlias + "_" + cnt;
                cnt++;
            }
        } else {
            // An explicit alias is used as is. Per KeyStore, it replaces an existing
            // trusted-certificate entry of that name and throws KeyStoreException if the alias
            // holds a key entry.
            newAlias = alias;
        }

        keyStore.setCertificateEntry(newAlias, cert);
        // Writes the whole keystore back to the file it was loaded from; without this the new
        // entry would exist only in memory.
        saveDunesKeyStore(keyStore);
    }

    public static String hexIt(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            // Masking turns the signed byte into 0..255, and values below 16 get a leading zero.
            // So {0x0A, 0xFF} becomes "0a:ff" and then "0A:FF"; an empty array gives an empty
            // string.
            int b = buf[i] & 0xff;
            if (i != 0) {
                sb.append(':');
            }
            if (b < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b));
        }
        return sb.toString().toUpperCase();
    }

    public static KeyStore loadDunesKeyStore()
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        return loadKeyStore(VSOPathConstants.getKeystoreFile(),
                PASSPHRASE_JSSECACERTS);
    }

    public static KeyStore loadKeyStore(String path, char[] pass)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        // Uses the JVM's default keystore type. The file must already exist; otherwise
        // FileNotFoundException propagates to the caller.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        FileInputStream ksInputStream = null;
        try {
            ksInputStream = new FileInputStream(path);
            keyStore.load(ksInputStream, pass);
        } finally {
            if (ksInputStream != null) {
                try {
                    ksInputStream.close();
                } catch (IOException ex) {
                    // A failure to close after a successful load is ignored, so the loaded
                    // keystore is still returned.
                    IgnoredException.ignore(ex);
                }
            }
        }
        return keyStore;
    }

	/*
     * Keystore helpers
	 */

    public static String getFromDN(String dn, String attribute) {

        // Returned for a null dn, for a missing attribute, and for an attribute with nothing after
        // its equals sign.
        String empty = "( EMPTY )";

        if (dn == null) {
            return empty;
        }

        // The lookup is a plain substring match on the first occurrence of the attribute followed
        // by an equals sign.
        String search = attribute + "=";

        // Get the start position
        int dnPos = dn.indexOf(search);
        // Requires at least one character after the equals sign, so the charAt below stays in
        // range; "CN=" alone yields the empty marker.
        if ((dnPos >= 0) && (dn.length() >= dnPos + search.length() + 1)) {
            // A quoted value runs to the next double quote, with the quotes stripped, or to the
            // end of the string if no quote closes it.
            if (dn.charAt(dnPos + search.length()) == '"') {
                // Get end
                int dnPosEnd = dn.indexOf("\"", dnPos + search.length() + 1);
                if (dnPosEnd < 0) {
                    return dn.substring(dnPos + search.length() + 1);
                } else {
                    return dn.substring(dnPos + search.length() + 1, dnPosEnd);
                }
            } else {
                // Get end
                int dnPosEnd = dn.indexOf(",", dnPos + search.length());
                if (dnPosEnd < 0) {
                    return dn.substring(dnPos + search.length());
                } else {
                    return dn.substring(dnPos + search.length(), dnPosEnd);
                }
            }
        }

        return empty;
    }

    public static String getFromIssuerDN(X509Certificate cert,
                                         String attribute) {
        return getFromDN(cert.getIssuerDN().getName(), attribute);
    }

    public static String getFromSubjectDN(X509Certificate cert,
                                          String attribute) {
        return getFromDN(cert.getSubjectDN().getName(), attribute);
    }

    public static X500Principal createX500Principal() {
        // The hostname fills the CN slot of the template, while the other components stay fixed.
        return new X500Principal(String.format(X500PRINCIPAL_TEMPLATE,
                IPHelper.getHostname()));
    }

    public static X500Principal createX500Principal(String hostname) {
        X500Principal result;
        // Both null and empty hostnames fall back to the local hostname lookup.
        if (StringUtils.isEmpty(hostname)) {
            result = createX500Principal();
        } else {
            result =
                    new X500Principal(String.format(X500PRINCIPAL_TEMPLATE,
                            hostname));
        }
        return result;
    }

    public static X500Principal createX500PrincipalFromEntry(CertificateEntry entry)
            throws IllegalArgumentException {
        // The built DN string must be parseable by X500Principal, which throws
        // IllegalArgumentException otherwise.
        String dn = generateDistinguishedName(entry);
        return new X500Principal(dn);
    }

    /**
     * Components are appended in the order CN, OU, O, C. A null getter result is replaced by its
     * default, while a non-null blank value is dropped by appendToDistinguishedName. With only a
     * common name of "vco" set, the result starts "CN=vco,OU=" and ends ",C=US", joined by commas
     * without spaces.
     */
    private static String generateDistinguishedName(CertificateEntry entry)
            throws IllegalArgumentException {

        //Set up defaults
        if (entry == null) {
            // A missing entry is replaced by a fresh CertificateEntry, so the defaults below apply
            // to whatever its getters return.
            entry = new CertificateEntry();
        }

        String dn = "";

        // Common name defaults to the host name
        dn =
                appendToDistinguishedName(
                        dn,
                        "CN",
                        (entry.getCommonName() != null) ? entry.getCommonName()
                                : IPHelper.getHostname());

        // Set some default values for missing fields
        dn =
                appendToDistinguishedName(dn, "OU",
                        (entry.getOrganizationalUnit() != null) ? entry
                                .getOrganizationalUnit() : "ExampleCorp");
        dn =
                appendToDistinguishedName(
                        dn,
                        "O",
                        (entry.getOrganization() != null) ? entry
                                .getOrganization() : "ExampleCorp");
        dn =
                appendToDistinguishedName(dn, "C",
                        (entry.getCountryCode() != null) ? entry
                                .getCountryCode() : "US");

        return dn;
    }

    private static String appendToDistinguishedName(String dn, String qualifier, String value) {
        // A blank qualifier or value leaves dn unchanged, which is how a component gets omitted;
        // the value is inserted as is, without escaping.
        if (StringUtils.isBlank(qualifier) || StringUtils.isBlank(value)) {
            return dn;
        }

        String appended = qualifier + "=" + value;
        // The first component gets no leading comma.
        if (StringUtils.isBlank(dn)) {
            return "" + appended;
        } else {
            return dn + "," + appended;
        }
    }

    public static String[] getSSLAlternativeDomainNames() {
        return IPHelper.getExternalHostnames();
    }

    public static String[] getSSLAlternativeIPAddresses() {
        return IPHelper.getExternalIPAddresses();
    }

    /**
     * Adds every external hostname as a DNS name, then every external IP address twice: first as a
     * DNS name, then as an IP address entry. The extension is marked non-critical and must be
     * added before the generator produces the certificate.
     */
    @SuppressWarnings("deprecation")
    public static void fillSSLAlternativeNames(X509V3CertificateGenerator
                                                       certGen) {

        // Now generate and add Alternative names
        ASN1EncodableVector alternativeNames =
                new ASN1EncodableVector();

        final String[] domainNames =
                KeystoreHelper.getSSLAlternativeDomainNames();

        // Add DNS names
        for (String domainName : domainNames) {
            alternativeNames.add(
                    new GeneralName(GeneralName.dNSName, domainName));
        }

        final String[] ipAddresses =
                KeystoreHelper.getSSLAlternativeIPAddresses();

        // Add IP addresses both as DNS names and as IP address entries
        for (String ipAddress : ipAddresses) {
            alternativeNames.add(
                    new GeneralName(GeneralName.dNSName, ipAddress));
        }

        for (String ipAddress : ipAddresses) {
            alternativeNames.add(
                    new GeneralName(GeneralName.iPAddress, ipAddress));
        }

        // Add Extensions
        certGen.addExtension(X509Extension.subjectAlternativeName,
                false,
                GeneralNames.getInstance(
                        new DERSequence(alternativeNames)));
    }

    @SuppressWarnings("unchecked")
    public static Collection getAlternativeName(byte[] extVal)
            throws CertificateParsingException {
        
        Collection names = new ArrayList();
        // The input is expected in the form returned by X509Certificate.getExtensionValue: a DER
        // OCTET STRING wrapping the GeneralNames sequence, which is unwrapped once before the
        // sequence is parsed. A null input gives an immutable empty list.
        if (extVal == null) {
            return Collections.EMPTY_LIST;
        }
        try {
            byte[] extnValue = ASN1OctetString.getInstance(ASN1Primitive
                    .fromByteArray(extVal)).getOctets();
            ASN1Sequence gns =
                    ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(extnValue));
            Enumeration it = gns.getObjects();
            while (it.hasMoreElements()) {
                GeneralName genName = GeneralName.getInstance(it.nextElement());
                // Each name becomes a two-element list: its Integer tag, then a value whose type
                // depends on the tag.
                List list = new ArrayList();
                list.add(genName.getTagNo());
                switch (genName.getTagNo()) {
                    case GeneralName.ediPartyName:
                    case GeneralName.x400Address:
                    case GeneralName.otherName:
                        list.add(genName.getName().toASN1Primitive());
                        break;
                    case GeneralName.directoryName:
                        list.add(X509Name.getInstance(genName.getName())
                                .toString());
                        break;
                    case GeneralName.dNSName:
                    case GeneralName.rfc822Name:
                    case GeneralName.uniformResourceIdentifier:
                        list.add(genName.getName().toString());
                        break;
                    case GeneralName.registeredID:
                        list.add(ASN1ObjectIdentifier.getInstance(
                                genName.getName()).getId());
                        break;
                    case GeneralName.iPAddress:
                        // IP addresses are returned as raw address octets rather than as text.
                        list.add(ASN1OctetString.getInstance(genName.getName())
                                .getOctets());
                        break;
                    default:
                        // An unknown tag, like any parse failure inside the try block, surfaces as
                        // CertificateParsingException.
                        throw new java.io.IOException("Bad tag number: "
                                + genName.getTagNo());
                }
                names.add(list);
            }
        } catch (Exception e) {
            throw new CertificateParsingException(e.getMessage(), e);
        }

        // The caller receives a read-only view of the collected lists.
        return Collections.unmodifiableCollection(names);
    }

    public static void saveKeystore(String ksName, char[] ksPassword,
                                    KeyStore keyStore)
            throws FileNotFoundException,
            KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException {
        FileOutputStream ksFileStream = null;
        try {
            // Append mode is off, so an existing file is truncated and fully replaced by the
            // stored keystore.
            ksFileStream = new FileOutputStream(ksName, false);
            keyStore.store(ksFileStream, ksPassword);
            ksFileStream.flush();
        } finally {
            if (ksFileStream != null) {
                try {
                    // A close failure is ignored, while failures from store itself still
                    // propagate.
                    ksFileStream.close();
                } catch (IOException e) {
                    IgnoredException.ignore(e);
                }
            }
        }
    }

    public static void saveDunesKeyStore(KeyStore keyStore)
            throws FileNotFoundException,
            KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException {
        // Uses the same path and passphrase as loadDunesKeyStore, so a load followed by a save
        // keeps the file readable.
        saveKeystore(VSOPathConstants.getKeystoreFile(),
                PASSPHRASE_JSSECACERTS, keyStore);
    }
}
