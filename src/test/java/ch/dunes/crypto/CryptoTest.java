/*
 * Exercises the crypto helpers against real RSA keys: two key chains generated once before all
 * tests feed keystore files written to a temporary folder. Those files back KeyStoreManager
 * instances, which sign and encrypt entries through the Container subclass of the multi-entry file
 * manager and check them on reading. The static holders and the BouncyCastle provider are shared
 * by every test, while each test gets a fresh TemporaryFolder. One test points the install path
 * system property at that folder and restores the previous value in a finally block so later tests
 * are unaffected.
 */
package ch.dunes.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.io.MultipleObfuscatedFileEntry;
import ch.dunes.io.MultipleObfuscatedFileEntryElement;
import ch.dunes.io.MultipleObfuscatedFileEntryInfo;
import ch.dunes.io.MultipleObfuscatedFileManager;
import ch.dunes.util.CipherUtils;
import ch.dunes.util.EncryptHelper;
import ch.dunes.util.VSOPathConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once in generateKeys and only read afterwards, so tests may share them without copying.
	 */
	private static KeyStoreUtils.KeyChainHolder holderA;
	private static KeyStoreUtils.KeyChainHolder holderB;

	@BeforeClass
	public static void generateKeys() {
		// The provider has to be registered before anything asks for it by the name "BC", as the
		// certificate generator in the keystore helper test does; without it that lookup fails.
		Security.addProvider(new BouncyCastleProvider());
		holderA = SSLCertManager.generateCertificate(entry("a.example"), false);
		holderB = SSLCertManager.generateCertificate(entry("b.example"), false);
	}

	private static CertificateEntry entry(String commonName) {
		CertificateEntry entry = new CertificateEntry();
		entry.setCommonName(commonName);
		entry.setOrganization("Test Org");
		return entry;
	}

	private static X509Certificate cert(KeyStoreUtils.KeyChainHolder holder) {
		// Index 0 holds the certificate whose public key pairs with the holder's key, as the
		// signature test proves by verifying with it.
		return (X509Certificate) holder.getChain()[0];
	}

	private File keystore(KeyStoreUtils.KeyChainHolder holder, String alias, String password) throws Exception {
		// load(null) initialises an empty keystore, which setKeyEntry requires; the same password
		// protects both the entry and the whole store.
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null);
		ks.setKeyEntry(alias, holder.getKey(), password.toCharArray(), holder.getChain());
		// newFile yields a distinct file on every call, so a test can build several keystores
		// without them overwriting each other.
		File file = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			ks.store(out, password.toCharArray());
		}
		return file;
	}

	@Test
	public void sslCertManagerGeneratesStoresAndReloads() throws Exception {
		File file = new File(tmp.getRoot(), "ssl.keystore");
		SSLCertManager manager = new SSLCertManager(file);
		// The file does not exist yet, so the manager starts with no key pair.
		assertFalse(manager.hasDefaultKeyPair());
		X509Certificate[] chain = manager.createNewCertificate(entry("host.example"), false, true);
		// The OU is never set on the entry, so the manager fills it in; the name comes back in RFC
		// 2253 form with no spaces after commas.
		assertEquals("CN=host.example,OU=ExampleCorp,O=Test Org,C=US", chain[0].getSubjectX500Principal().getName());
		assertTrue(chain[0].getSigAlgName().equalsIgnoreCase("SHA256withRSA"));
		// A null entry yields null rather than an exception.
		assertNull(manager.createNewCertificate(null, false, false));
		manager.store(file);

		// Reloading from the stored file proves that store wrote exactly one key entry and that it
		// holds the generated certificate.
		SSLCertManager reloaded = new SSLCertManager(file);
		assertEquals(1, reloaded.size());
		assertEquals(chain[0], reloaded.getCertificate());
		// The helper's thumbprint and a SHA-1 fingerprint must match in both value and format.
		assertEquals(KeystoreHelper.getThumbprint(chain[0]), SSLCertManager.getCertFingerPrint("SHA-1", chain[0]));
		try {
			// A holder with a null key is refused with SSLCertManagerException.
			reloaded.replaceSslCertificate(new KeyStoreUtils.KeyChainHolder(null, chain));
			fail("holder without key");
		} catch (SSLCertManagerException expected) {
		}

		// an existing empty file gets an empty keystore written into it
		File empty = tmp.newFile();
		// Constructing over an existing empty file writes an empty keystore into it, so a second
		// manager can load that file and find zero entries.
		new SSLCertManager(empty);
		assertTrue(empty.length() > 0);
		assertEquals(0, new SSLCertManager(empty).size());
	}

	@Test
	public void keyStoreUtilsReadsKeyChainAndSerializesIt() throws Exception {
		File file = keystore(holderA, "ssl", "secret");
		KeyStoreUtils.KeyChainHolder read = KeyStoreUtils.getKeyChainFromKeyStore(file, "secret", "ssl", "secret");
		// Keys are compared by their encoded bytes, which do not depend on which class the key
		// object has.
		assertArrayEquals(holderA.getKey().getEncoded(), read.getKey().getEncoded());
		assertArrayEquals(holderA.getChain(), read.getChain());
		assertEquals(cert(holderA), KeyStoreUtils.parseCertificateForPrivateKey(read));
		try {
			// An alias missing from the store raises an exception rather than returning null.
			KeyStoreUtils.getKeyChainFromKeyStore(file, "secret", "other", "secret");
			fail("unknown alias");
		} catch (SSLCertManagerException expected) {
		}

		// the keystore key serializes as a KeyRep (an Enum inside), the generated one with BigIntegers
		for (KeyStoreUtils.KeyChainHolder holder : Arrays.asList(read, holderA)) {
			// The loop runs the round trip for both the keystore key and the generated key, so
			// both serialized forms have to pass the holder's class check.
			KeyStoreUtils.KeyChainHolder copy = KeyStoreUtils.KeyChainHolder.deserializeHolder(
					KeyStoreUtils.KeyChainHolder.serializeHolder(holder));
			assertEquals(holder.getKey(), copy.getKey());
			assertArrayEquals(holder.getChain(), copy.getChain());
		}
		ByteArrayOutputStream other = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(other)) {
			// ArrayList is not among the classes deserializeHolder accepts, so reading these bytes
			// must end in InvalidClassException.
			out.writeObject(new ArrayList<String>());
		}
		try {
			KeyStoreUtils.KeyChainHolder.deserializeHolder(other.toByteArray());
			fail("class outside the allow-list");
		} catch (InvalidClassException expected) {
		}
	}

	@Test
	public void keyUtilsEncodesAndDecodesPem() throws Exception {
		StringWriter pem = new StringWriter();
		KeyUtils.encode(cert(holderA), (PrivateKey) holderA.getKey(), pem);
		// The leading junk line shows that decode skips any text before the first PEM block.
		KeyUtils.IKeyCertHandler plain = KeyUtils.decode(new StringReader("junk\n" + pem));
		assertEquals(cert(holderA), plain.getCertificate());
		assertArrayEquals(holderA.getKey().getEncoded(), plain.getPrivateKey().getEncoded());
		// filter returns only the PEM blocks, so the lines before and after are dropped and the
		// result equals the written PEM exactly.
		assertEquals(pem.toString(), KeyUtils.filter(new StringReader("before\n" + pem + "after\n")));

		StringWriter encrypted = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(encrypted)) {
			// Writes the private key alone, encrypted with AES-128-CBC under the password "pw".
			writer.writeObject(holderA.getKey(), new JcePEMEncryptorBuilder("AES-128-CBC").build("pw".toCharArray()));
		}
		KeyUtils.IKeyCertHandler decrypted = KeyUtils.decode(new StringReader(encrypted.toString()), "pw");
		assertArrayEquals(holderA.getKey().getEncoded(), decrypted.getPrivateKey().getEncoded());
		// With only a key in the input, the handler has no certificate and returns null for it.
		assertNull(decrypted.getCertificate());
		try {
			// Decoding an encrypted key without a password fails with IllegalArgumentException.
			KeyUtils.decode(new StringReader(encrypted.toString()));
			fail("encrypted key without password");
		} catch (IllegalArgumentException expected) {
		}

		StringWriter chain = new StringWriter();
		KeyUtils.encode(cert(holderB), chain);
		StringWriter second = new StringWriter();
		KeyUtils.encode(cert(holderA), second);
		// The two certificates are concatenated as B then A, and decodeChain must keep that order;
		// null is passed as the password because nothing is encrypted.
		KeyUtils.IKeyCertChainHandler decodedChain = KeyUtils.decodeChain(new StringReader(chain + second.toString()), null);
		assertArrayEquals(new X509Certificate[] { cert(holderB), cert(holderA) }, decodedChain.getCertificates());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void keystoreHelperAddsToTrustStoreAndReadsNames() throws Exception {
		// The previous value is kept so the finally block can put it back, or clear the property
		// if it was unset.
		String savedInstallPath = System.getProperty(VSOPathConstants.INSTALL_PATH_PROPERTY);
		System.setProperty(VSOPathConstants.INSTALL_PATH_PROPERTY, tmp.getRoot().getPath());
		try {
			// Creates the keystore file's parent folders under the temporary install path before
			// the first save writes there.
			new File(VSOPathConstants.getKeystoreFile()).getParentFile().mkdirs();
			KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
			empty.load(null);
			// Starting from an empty store makes the size of 2 below an exact count.
			KeystoreHelper.saveDunesKeyStore(empty);

			KeystoreHelper.addCertificateToDunesKeyStore(cert(holderA));
			// Adding the same certificate twice still leaves a single entry for it, since the
			// store ends up holding only A and B.
			KeystoreHelper.addCertificateToDunesKeyStore(cert(holderA));
			File der = tmp.newFile("b.cer");
			try (FileOutputStream out = new FileOutputStream(der)) {
				out.write(cert(holderB).getEncoded());
			}
			assertTrue(KeystoreHelper.addCertificateToDunesKeyStor(der));
			// An empty file holds no certificate and makes the method return false rather than
			// throw.
			assertFalse(KeystoreHelper.addCertificateToDunesKeyStor(tmp.newFile("empty.cer")));

			KeyStore trust = KeystoreHelper.loadDunesKeyStore();
			assertEquals(2, trust.size());
			// The first import is stored under the alias ssl:_imported_ and the next one gets the
			// suffix _1, giving ssl:_imported__1.
			assertEquals(cert(holderA), trust.getCertificate("ssl:_imported_"));
			assertEquals(cert(holderB), trust.getCertificate("ssl:_imported__1"));
		} finally {
			if (savedInstallPath == null) {
				System.clearProperty(VSOPathConstants.INSTALL_PATH_PROPERTY);
			} else {
				System.setProperty(VSOPathConstants.INSTALL_PATH_PROPERTY, savedInstallPath);
			}
		}

		String[] thumbprints = KeystoreHelper.getThumbprints(new X509Certificate[] { cert(holderA) });
		// The pattern expects 20 bytes, the length of a SHA-1 digest, written as uppercase hex
		// pairs joined by colons: 19 "XX:" groups and a final pair.
		assertTrue(thumbprints[0].matches("([0-9A-F]{2}:){19}[0-9A-F]{2}"));
		assertEquals("a.example", KeystoreHelper.getFromSubjectDN(cert(holderA), "CN"));
		// A quoted value keeps its inner comma and is returned without the quotes.
		assertEquals("x, y", KeystoreHelper.getFromDN("CN=h, OU=\"x, y\", O=o", "OU"));
		// An attribute absent from the name yields this placeholder text, not null.
		assertEquals("( EMPTY )", KeystoreHelper.getFromDN("CN=h", "OU"));

		// The deprecated BouncyCastle generator, hence the SuppressWarnings, builds a self-signed
		// certificate whose subject alternative names are a DNS name and an IP address.
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setPublicKey(cert(holderA).getPublicKey());
		generator.setIssuerDN(cert(holderA).getSubjectX500Principal());
		generator.setSubjectDN(cert(holderA).getSubjectX500Principal());
		generator.setSerialNumber(BigInteger.ONE);
		generator.setNotBefore(new Date());
		generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		generator.setSignatureAlgorithm("SHA256WITHRSA");
		generator.addExtension(X509Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.dNSName, "example.com"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
		X509Certificate withNames = generator.generate((PrivateKey) holderA.getKey(), "BC");
		List<List<?>> names = new ArrayList<>((Collection<List<?>>) KeystoreHelper.getAlternativeName(
				withNames.getExtensionValue("2.5.29.17")));
		// Each name comes back as a two-item list of its type and value.
		assertEquals(Arrays.asList(GeneralName.dNSName, "example.com"), names.get(0));
		assertEquals(GeneralName.iPAddress, names.get(1).get(0));
		// An IP address value is the raw 4-byte address, not its text form.
		assertArrayEquals(InetAddress.getByName("127.0.0.1").getAddress(), (byte[]) names.get(1).get(1));
		// A null extension gives an empty collection rather than null.
		assertTrue(KeystoreHelper.getAlternativeName(null).isEmpty());
	}

	@Test
	public void signatureFactorySignsAndKeyManagerForcesAlias() throws Exception {
		byte[] data = "data to sign".getBytes("UTF-8");
		// The factory returns a Signature already initialised for signing with the given key, so
		// update and sign can follow directly; verifying with A's certificate proves the right key
		// was used.
		Signature signer = new SignatureFactoryImpl((PrivateKey) holderA.getKey()).getSignature("SHA256withRSA");
		signer.update(data);
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert(holderA));
		verifier.update(data);
		assertTrue(verifier.verify(signature));
		try {
			// An unknown algorithm surfaces as an unchecked RuntimeException instead of
			// NoSuchAlgorithmException.
			new SignatureFactoryImpl((PrivateKey) holderA.getKey()).getSignature("NoSuchAlgorithm");
			fail("unknown algorithm");
		} catch (RuntimeException expected) {
		}

		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null);
		ks.setKeyEntry("real", holderA.getKey(), "pw".toCharArray(), holderA.getChain());
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(ks, "pw".toCharArray());
		// Only one manager comes back, so the anonymous KeyManager, which has no key-selection
		// methods, is dropped and only the factory's manager is wrapped.
		KeyManager[] wrapped = KeyManagerWrapper.wrap(new KeyManager[] { factory.getKeyManagers()[0], new KeyManager() {
		} }, "forced");
		assertEquals(1, wrapped.length);
		KeyManagerWrapper wrapper = (KeyManagerWrapper) wrapped[0];
		// The store's only alias is "real", yet the wrapper answers with the forced alias for RSA.
		// For EC, which this RSA-only store cannot serve, it returns null.
		assertEquals("forced", wrapper.chooseServerAlias("RSA", null, null));
		assertNull(wrapper.chooseServerAlias("EC", null, null));
	}

	/**
	 * Opens the protected writer of the container to the test.
	 */
	private static class Container extends MultipleObfuscatedFileManager {
		Container(KeyStoreManager keyStoreManager) {
			super(keyStoreManager);
		}

		byte[] write(List<MultipleObfuscatedFileEntry> entries) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writeContent(out, entries);
			return out.toByteArray();
		}

		/**
		 * Each entry is keyed by base name, type and id, for example DUNES-ENTRY/Workflow/id-1, so
		 * two containers compare equal only when every entry and its text match.
		 */
		Map<String, String> read(byte[] data) throws IOException {
			Map<String, String> contents = new TreeMap<>();
			for (MultipleObfuscatedFileEntry entry : readContent(new ByteArrayInputStream(data))) {
				contents.put(entry.getBaseName() + "/" + entry.getType() + "/" + entry.getId(), entry.getContentAsString());
			}
			return contents;
		}
	}

	private KeyStoreManager keyStoreManager(KeyStoreUtils.KeyChainHolder holder, String passPhrase) throws Exception {
		// The store, the key entry under the alias self and the SimplePasswordSource all use the
		// same pass phrase, which lets the manager open both the store and the key.
		return new KeyStoreManager(new FileDatasource(keystore(holder, "self", passPhrase).getPath()),
				new SimplePasswordSource(passPhrase));
	}

	@Test
	public void passwordSourcesAndFileDatasourceKeepTheKeystore() throws Exception {
		// The default source's pass phrase is the same plain value that the encrypted sources
		// wrap, as the decrypt check below shows.
		assertEquals("emandi", new String(new DefaultPasswordSource("id", "name").getKeyStorePassPhrase()));
		byte[] key = CipherUtils.generateKey();
		KeyStorePasswordSource source = new EncryptedQueryablePasswordSource("id", "name", key);
		String passPhrase = new String(source.getKeyStorePassPhrase());
		// Repeated calls return the same phrase, and EncryptedPasswordSource with the same key
		// matches it.
		assertEquals(passPhrase, new String(source.getKeyStorePassPhrase()));
		assertEquals(passPhrase, new String(new EncryptedPasswordSource("id", "name", key).getKeyStorePassPhrase()));
		// Decrypting with the key yields the default phrase, so the encrypted sources hand out its
		// encrypted form as the keystore password.
		assertEquals("emandi", EncryptHelper.decrypt(key, passPhrase));

		FileDatasource datasource = new FileDatasource(new File(tmp.getRoot(), "ks").getPath());
		assertFalse(datasource.keyStoreExists());
		// The saved store is protected with the encrypted pass phrase, which is why a
		// KeyStoreManager using the same source can open it.
		datasource.saveKeyStore(Files.readAllBytes(keystore(holderA, "self", passPhrase).toPath()));
		assertTrue(datasource.keyStoreExists());
		// getSelfName puts a space after each comma, unlike the RFC 2253 name asserted in the
		// certificate manager test.
		assertEquals("CN=a.example, OU=ExampleCorp, O=Test Org, C=US", new KeyStoreManager(datasource, source).getSelfName());
	}

	private static List<MultipleObfuscatedFileEntry> entries() {
		MultipleObfuscatedFileEntry element = new MultipleObfuscatedFileEntryElement("Workflow", "id-1");
		element.setContentAsString("first content");
		MultipleObfuscatedFileEntry info = new MultipleObfuscatedFileEntryInfo("Info", "id-2");
		// The accented and euro characters check that entry text survives the container's
		// encoding, not just ASCII.
		info.setContentAsString("second content \u00e9\u20ac");
		return Arrays.asList(element, info);
	}

	@Test
	public void containerRoundTripsPlainWithPasswordAndForCertificate() throws Exception {
		KeyStoreManager managerA = keyStoreManager(holderA, "passA");
		KeyStoreManager managerB = keyStoreManager(holderB, "passB");
		Map<String, String> expected = new TreeMap<>();
		expected.put("DUNES-ENTRY/Workflow/id-1", "first content");
		expected.put("DUNES-INFO/Info/id-2", "second content \u00e9\u20ac");

		// unsigned: read by a manager that has a keystore
		Container plainWriter = new Container(null);
		plainWriter.setProperty("custom", "value");
		Container reader = new Container(managerB);
		assertEquals(expected, reader.read(plainWriter.write(entries())));
		// The custom property travels in the file, and the reader records signed as "false" for
		// it.
		assertEquals("value", reader.getProperty("custom"));
		assertEquals("false", reader.getProperty("signed"));

		// signed and encrypted with a password
		Container writer = new Container(managerA);
		writer.setPassword("password");
		reader = new Container(managerB);
		reader.setPassword("password");
		assertEquals(expected, reader.read(writer.write(entries())));
		// After reading, the reader exposes the writer's certificate and its self name as the
		// creator.
		assertEquals(cert(holderA), reader.getReaderCertificate());
		assertEquals(managerA.getSelfName(), reader.getProperty("creator"));
		// the same reader then reads an unencrypted file
		assertEquals(expected, reader.read(plainWriter.write(entries())));

		// encrypted with the reader's keystore pass phrase: the reader needs no password
		writer = new Container(managerA);
		// The password is B's keystore pass phrase, so B's reader decrypts with none set and falls
		// back to its own keystore pass phrase.
		writer.setPassword("passB");
		assertEquals(expected, new Container(managerB).read(writer.write(entries())));

		// encrypted for the certificate of B
		ByteArrayOutputStream pem = new ByteArrayOutputStream();
		managerB.exportSelfCertificate(pem, true);
		// Loading B's exported certificate back must give the same certificate held in holderB.
		X509Certificate certificateB = KeyStoreManager.loadCertificate(new ByteArrayInputStream(pem.toByteArray()));
		assertEquals(cert(holderB), certificateB);
		writer = new Container(managerA);
		// Entries are encrypted for B's certificate, and B's reader decrypts them with no
		// password.
		writer.setTargetOwner(certificateB);
		reader = new Container(managerB);
		assertEquals(expected, reader.read(writer.write(entries())));
		assertEquals(expected, reader.read(plainWriter.write(entries())));

		try {
			// A keystore path with no file fails in the constructor with KeyStoreManagerException.
			new KeyStoreManager(new FileDatasource(new File(tmp.getRoot(), "missing").getPath()), new SimplePasswordSource("x"));
			fail("no keystore");
		} catch (KeyStoreManagerException e) {
		}
	}

	@Test
	public void containerEntriesSurviveSerialization() throws Exception {
		List<MultipleObfuscatedFileEntry> entries = entries();
		// The entry property is set before serializing so the check below proves that properties
		// survive the copy.
		entries.get(1).setProperty("entry-encoding-version", "2");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(entries);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			@SuppressWarnings("unchecked")
			List<MultipleObfuscatedFileEntry> copy = (List<MultipleObfuscatedFileEntry>) in.readObject();
			Container container = new Container(null);
			// The container output for the originals and for the deserialized copies must read
			// back the same, so content, names and ids all survive serialization.
			assertEquals(container.read(container.write(entries)), container.read(container.write(copy)));
			assertEquals("2", copy.get(1).getProperty("entry-encoding-version"));
		}
	}

	@Test
	public void containerRejectsTamperedEntry() throws Exception {
		KeyStoreManager manager = keyStoreManager(holderA, "passA");
		byte[] signed = new Container(manager).write(entries());

		ByteArrayOutputStream tampered = new ByteArrayOutputStream();
		// Copies the signed archive entry by entry into a new zip, altering exactly one entry.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(signed));
				ZipOutputStream out = new ZipOutputStream(tampered)) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				byte[] data = in.readAllBytes();
				if (entry.getName().equals("DUNES-ENTRY/Workflow/id-1")) {
					// Flipping the lowest bit of the fifth byte changes the content while keeping
					// its length, which the signature check must still catch.
					data[4] ^= 1;
				}
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(data);
			}
		}
		// A reader with no keystore still reads both entries of the untouched signed file.
		assertEquals(2, new Container(null).read(signed).size());
		try {
			new Container(null).read(tampered.toByteArray());
			fail("tampered entry");
		} catch (IOException e) {
			// The error names the type and id of the entry whose signature failed.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to verify signature for entry : Workflow : id-1"));
		}
	}
}
