/*
 * Tests PomVersionChanger on a temporary directory tree, with POM text kept as string constants. A
 * run in its default try mode leaves every file untouched. Once try mode is off, a run replaces
 * only the old version, only in files it treats as POMs, and skips hidden folders. A POM that
 * cannot be parsed is left as it is and reported on System.out, together with the count of files
 * changed.
 */
package ch.dunes.util.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PomVersionChangerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The old version appears in the parent, the project, the o11nVersion property and one
	 * dependency. The 2.0.0 dependency must survive unchanged.
	 */
	private static final String ROOT_POM = "<project><parent><version>1.0.0</version></parent><version>1.0.0</version>"
			+ "<properties><o11nVersion>1.0.0</o11nVersion></properties><dependencies>"
			+ "<dependency><version>1.0.0</version></dependency><dependency><version>2.0.0</version></dependency>"
			+ "</dependencies></project>";
	private static final String MODULE_POM = "<project><version>1.0.0</version></project>";

	private File write(String path, String content) throws IOException {
		File file = new File(temp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The limit -1 keeps trailing empty pieces, so a match at the very end still counts. For
	 * example, "a<v>b<v>" split on "<v>" gives three pieces, so the count is 2.
	 */
	private static int count(String text, String part) {
		return text.split(part, -1).length - 1;
	}

	@Test
	public void aRealRunRewritesTheOldVersionOnly() throws IOException {
		File root = write("pom.xml", ROOT_POM);
		// pom-test.xml is treated as a POM, while other.xml and anything under .hidden are
		// skipped.
		File module = write("module/pom-test.xml", MODULE_POM);
		File hidden = write(".hidden/pom.xml", MODULE_POM);
		File other = write("module/other.xml", MODULE_POM);

		PomVersionChanger changer = new PomVersionChanger("1.0.0", "1.1.0");
		changer.setRootDir(temp.getRoot());
		// A new changer starts in try mode, so this run changes nothing on disk.
		changer.execute();
		assertEquals(ROOT_POM, read(root));
		assertEquals(MODULE_POM, read(module));

		changer.setTryIt(false);
		changer.execute();
		String rootPom = read(root);
		// Three replacements: parent, project and the first dependency.
		assertEquals(3, count(rootPom, "<version>1.1.0</version>"));
		assertEquals(1, count(rootPom, "<version>2.0.0</version>"));
		assertTrue(rootPom.contains("<o11nVersion>1.1.0</o11nVersion>"));
		assertTrue(read(module).contains("<version>1.1.0</version>"));
		assertEquals(MODULE_POM, read(hidden));
		assertEquals(MODULE_POM, read(other));
	}

	@Test
	public void aBrokenPomIsReported() throws IOException {
		File root = write("pom.xml", MODULE_POM);
		File module = write("module/pom.xml", MODULE_POM);
		// No closing project tag, so the file cannot be parsed and must be left byte-for-byte as
		// written.
		String malformed = "<project><artifactId>broken</artifactId><version>1.0.0</version>";
		File broken = write("broken/pom.xml", malformed);
		PomVersionChanger changer = new PomVersionChanger("1.0.0", "1.1.0");
		changer.setRootDir(temp.getRoot());
		changer.setTryIt(false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Output is captured so the report can be checked, and System.out is restored in finally
		// even if execute throws.
		System.setOut(new PrintStream(out, true));
		try {
			changer.execute();
		} finally {
			System.setOut(console);
		}
		assertTrue(read(root).contains("<version>1.1.0</version>"));
		assertTrue(read(module).contains("<version>1.1.0</version>"));
		assertEquals(malformed, read(broken));
		assertTrue(out.toString().contains("Unable to change file : " + broken.getAbsolutePath()));
		// Only the root and module POMs count as changed; the broken file is not counted.
		assertTrue(out.toString().contains("Changed file count : 2"));
	}
}
