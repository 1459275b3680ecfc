package ch.dunes.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void obfuscatedContentRoundTripsWithOwner() throws Exception {
		File file = new File(tmp.getRoot(), "content.bin");
		new ObfuscatedFileManager(file).writeContent("h\u00e9llo \u6f22", "bob");
		ObfuscatedFileManager read = new ObfuscatedFileManager(file);
		read.readContent();
		assertEquals("h\u00e9llo \u6f22", read.getContentAsString());
		assertEquals("bob", read.getOwner());
		assertEquals("2.0", read.getContentVersion());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObfuscatedFileManager.writeContent(out, "doc", "text", "alice", "<history/>");
		ObfuscatedFileManager fromStream = ObfuscatedFileManager.readContent(new ByteArrayInputStream(out.toByteArray()), "doc");
		assertEquals("text", fromStream.getContentAsString());
		assertEquals("alice", fromStream.getOwner());
		assertEquals("<history/>", fromStream.getVersionHistoryContent());

		File notZip = tmp.newFile("plain.txt");
		FileContentHelper.writeContentToFile(notZip.getPath(), "not a zip");
		try {
			new ObfuscatedFileManager(notZip).readContent();
			fail("not a zip file");
		} catch (InvalidObfuscatedFileException expected) {
		}
		try {
			ObfuscatedFileManager.readContent(new ByteArrayInputStream(out.toByteArray()), "other");
			fail("no entry of that name");
		} catch (InvalidObfuscatedFileException expected) {
		}
	}

	@Test
	public void preferencesOfNewUserAreStoredAndLoaded() throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.getRoot().getPath());
		try {
			Preferences prefs = new Preferences("test");
			prefs.put("key", "value");
			prefs.putAll("list", Arrays.asList("a", "b", "c"));
			prefs.putAll("sparse", new String[] { "x", null, "", "y" });
			prefs.store();

			Preferences loaded = new Preferences("test");
			loaded.load();
			assertEquals("value", loaded.get("key"));
			assertArrayEquals(new String[] { "a", "b", "c" }, loaded.getAll("list"));
			assertArrayEquals(new String[] { "x", "y" }, loaded.getAll("sparse"));
			assertNull(loaded.getAll("missing"));
			loaded.remove("key");
			assertNull(loaded.get("key"));
			assertTrue(new File(tmp.getRoot(), ".vmware/test.cfg").isFile());
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	public void preferencesHelpersRoundTripShapesAndColors() {
		Rectangle rec = new Rectangle(10, 20, 300, 400);
		assertEquals(rec, Preferences.extractRectanglePreferences(Preferences.computeRectanglePreferences(rec)));
		Dimension size = new Dimension(800, 600);
		assertEquals(size, Preferences.extractDimensionPreferences(Preferences.computeDimensionPreferences(size)));
		Color color = new Color(255, 128, 0, 64);
		assertEquals(color, Preferences.extractColorPreferences(Preferences.computeColorPreferences(color)));
		assertEquals(new Color(255, 128, 0), Preferences.extractColorPreferences("#ff8000"));
		assertNull(Preferences.extractColorPreferences(Preferences.computeColorPreferences(null)));
		assertNull(Preferences.extractRectanglePreferences("1;2"));
	}

	@Test
	public void dynamicPreferencesGiveDefaultsAndSeeChanges() throws Exception {
		File file = tmp.newFile("dyn.properties");
		FileContentHelper.writeContentToFile(file.getPath(), "i=7\nl=8000000000\nd=1.5\ns=text\nb=true\nbad=x\n");
		DynamicPreferences prefs = new DynamicPreferences(file.getPath());
		assertEquals(7, prefs.getInteger("i", 1));
		assertEquals(8000000000L, prefs.getLong("l", 1));
		assertEquals(1.5, prefs.getDouble("d", 0), 0);
		assertEquals("text", prefs.getString("s", null));
		assertTrue(prefs.getBoolean("b", false));
		assertEquals(3, prefs.getInteger("bad", 3));
		assertEquals(2, prefs.getLong("missing", 2));
		assertEquals("none", prefs.getString("missing", "none"));
		assertTrue(prefs.getBoolean("missing", true));

		FileContentHelper.writeContentToFile(file.getPath(), "i=9\n");
		assertTrue(file.setLastModified(file.lastModified() - 5000));
		assertEquals(9, prefs.getInteger("i", 1));
		assertEquals("none", prefs.getString("s", "none"));
		assertEquals(4, new DynamicPreferences(new File(tmp.getRoot(), "none").getPath()).getInteger("i", 4));
	}

	@Test
	public void configurationFileSkipsCommentsAndTakesNewPairs() throws Exception {
		File file = tmp.newFile("conf.cfg");
		FileContentHelper.writeContentToFile(file.getPath(), "#Message_00=comment\nroot=/usr/local\n! other comment\nname = x\n");
		ConfigurationFileReader reader = new ConfigurationFileReader(file);
		assertFalse("file left open", isOpen(file));
		assertEquals(2, reader.dictionary().size());
		assertEquals("/usr/local", reader.get("root"));
		assertEquals("x", reader.get("name"));
		reader.put("root", "/opt");
		assertEquals("/opt", reader.get("root"));

		ConfigurationFileReader empty = new ConfigurationFileReader(new File(tmp.getRoot(), "missing.cfg"));
		empty.put("k", "v");
		assertEquals("v", empty.get("k"));
		assertEquals("k", empty.getKeysEnumeration().nextElement());
	}

	/**
	 * True when this process holds a descriptor on the file (Linux /proc; the test is skipped elsewhere).
	 */
	private static boolean isOpen(File file) throws IOException {
		File[] descriptors = new File("/proc/self/fd").listFiles();
		Assume.assumeNotNull((Object) descriptors);
		for (File descriptor : descriptors) {
			try {
				if (Files.readSymbolicLink(descriptor.toPath()).equals(file.toPath().toRealPath())) {
					return true;
				}
			} catch (IOException closedMeanwhile) {
			}
		}
		return false;
	}

	@Test
	public void fileContentAndTimestamps() throws Exception {
		File file = new File(tmp.getRoot(), "text.txt");
		FileContentHelper.writeContentToFile(file.getPath(), "line one\nline two");
		assertEquals("line one\nline two", FileContentHelper.getContentOfFile(file.getPath()));
		String zip = new File(tmp.getRoot(), "text.zip").getPath();
		FileContentHelper.zipContentToFile(zip, "entry", "z\u00fcrich \u20ac");
		assertEquals("z\u00fcrich \u20ac", FileContentHelper.unzipContentOfFile(zip, "entry"));
		FileContentHelper.zipContentToFile(zip, "entry", "\u20ac", "UTF-16");
		assertEquals("\u20ac", FileContentHelper.unzipContentOfFile(zip, "entry", "UTF-16"));

		FileTimestampHelper stamp = new FileTimestampHelper(file, 0);
		assertFalse(stamp.checkModified());
		assertTrue(file.setLastModified(file.lastModified() + 5000));
		assertTrue(stamp.checkModified());
		assertFalse(stamp.checkModified());
		assertTrue(file.delete());
		try {
			stamp.checkModified();
			fail("file is gone");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void byteArraysRoundTripValues() {
		byte[] buffer = new byte[64];
		List values = Arrays.asList(Integer.valueOf(-1451), Long.valueOf(7777777777777777L), "hello", Integer.valueOf(7));
		int written = ByteArrayHelper.write(buffer, 2, values);
		assertEquals(4 + 8 + 4 + 5 + 4, written);
		ByteArrayHelper.ListInfo info = ByteArrayHelper.read(buffer, 2, new Class[] { Integer.class, Long.class, String.class, Integer.class });
		assertEquals(values, info.list);
		assertEquals(written, info.length);

		assertEquals(7, ByteArrayHelper.writeByteArray(buffer, 40, new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ByteArrayHelper.readByteArray(buffer, 40));
		assertEquals(9, ByteArrayHelper.writeString1(buffer, 50, "ascii"));
		assertEquals("ascii", ByteArrayHelper.readString1(buffer, 50).string);
		try {
			ByteArrayHelper.writeLong(buffer, 60, 1L);
			fail("buffer too small");
		} catch (IndexOutOfBoundsException expected) {
		}
		try {
			ByteArrayHelper.write(buffer, 56, Arrays.asList("hello"));
			fail("buffer too small for the string");
		} catch (IndexOutOfBoundsException expected) {
		}
		try {
			ByteArrayHelper.write(buffer, 0, Arrays.asList(new Object()));
			fail("cannot encode an Object");
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void unicodeSurvivesEncodingBeyondLatin1() throws Exception {
		String text = "A\u00e0\u20ac\u6f22\ud83d\ude00";
		String encoded = UnicodeHelper.encodeString(text);
		assertEquals("0041", encoded.substring(0, 4));
		assertEquals(text, UnicodeHelper.decodeString(encoded));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		UnicodeHelper.writeUnicode(out, 0x20ac);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals(0x20ac, UnicodeHelper.readUnicode(in));
		assertEquals(-1, UnicodeHelper.readUnicode(in));

		assertFalse(UnicodeHelper.hasSpecialCharacters("plain <b> & text"));
		assertTrue(UnicodeHelper.hasSpecialCharacters("a]]>b"));
		assertTrue(UnicodeHelper.hasSpecialCharacters("bell\u0007"));
	}
}
