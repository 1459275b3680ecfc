/*
 * Tests FileHandlerAccessRights in three ways: rule text parsed into path checks, checks run while
 * another thread reloads the rules, and the factory's default rule file installed and re-read.
 * Rules come from a file or a string. A rule starts with '+' (grant) or '-' (remove), then the
 * right letters, whitespace and a path. Lines starting with '#' are comments. A later rule
 * overrides an earlier one for paths under it. The factory test changes system properties and the
 * factory's cached default, and puts both back in its finally block.
 */
package ch.dunes.util.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.dunes.util.security.FileHandlerAccessRights.Rights;

public class FileHandlerAccessRightsTest {

	/**
	 * JUnit gives each test a new folder and deletes it afterwards, so rule files and the
	 * installed default file never leak between tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * A path inside java.io.tmpdir, which the rights always allow. It need not exist.
	 */
	private static final File TMP = new File(System.getProperty("java.io.tmpdir"), "any");

	@Test
	public void laterRulesWinAndUnmatchedPathsAreRefused() throws IOException {
		// Paths outside the temporary folder, which is always allowed; they need not exist.
		File file = temp.newFile("rights.conf");
		// The same content also shows the format's tolerance: "\r\n" and "\n" both end a line, and
		// a tab separates letters from path as well as a space.
		Files.write(file.toPath(), ("# rules\n+rw /dunes/dev\r\n-w /dunes/dev/ro\n-r\t/dunes/dev/hidden\n").getBytes(StandardCharsets.UTF_8));
		FileHandlerAccessRights rights = new FileHandlerAccessRights();
		rights.initWithFile(file);
		assertTrue(rights.isLoaded());

		assertTrue(rights.hasRights(new File("/dunes/dev/a"), Rights.write));
		assertFalse(rights.hasRights(new File("/dunes/dev/a"), Rights.execute));
		// The later "-w /dunes/dev/ro" overrides the earlier grant for this path.
		assertFalse(rights.hasRights(new File("/dunes/dev/ro/a"), Rights.write));
		// The path is normalized before matching: "/dunes/dev/ro/../b" becomes /dunes/dev/b, which
		// is outside the ro rule.
		assertTrue(rights.hasRights(new File("/dunes/dev/ro/../b"), Rights.write));
		// A remove rule grants what it does not name.
		assertTrue(rights.hasRights(new File("/dunes/dev/ro"), Rights.execute));
		assertFalse(rights.hasRights(new File("/dunes/dev/hidden/x"), Rights.read));
		assertFalse(rights.hasRights(new File("/dunes"), Rights.read));
		assertFalse(rights.isManagingFile(new File("/dunes")));
		assertTrue(rights.hasRights(TMP, Rights.execute));
		// assertRights returns quietly when the check passes and throws IOException when it fails.
		rights.assertRights(new File("/dunes/dev/a"), Rights.read);
		try {
			rights.assertRights(new File("/dunes/dev/ro/a"), Rights.write);
			fail();
		} catch (IOException expected) {
		}

		// Each line is refused with IOException: the first has no sign, the second has an unknown
		// letter 'q', the third has no path.
		for (String bad : new String[] { "rw /x", "+rq /x", "+rw" }) {
			try {
				rights.initWithStringContent(bad);
				fail(bad);
			} catch (IOException expected) {
			}
		}
		// After invalidate nothing is loaded, so even the always-allowed temporary area is
		// refused.
		rights.invalidate();
		assertFalse(rights.isLoaded());
		assertFalse(rights.hasRights(TMP, Rights.read));
	}

	@Test
	public void checksDuringAReloadSeeTheWholeRuleSet() throws Exception {
		StringBuilder rules = new StringBuilder();
		// 2000 remove rules come before the one grant. A check that saw a half-built rule list
		// would miss "+r /dunes/dev" and fail.
		for (int i = 0; i < 2000; i++) {
			rules.append("-w /dunes/other").append(i).append('\n');
		}
		final String content = rules.append("+r /dunes/dev\n").toString();
		final FileHandlerAccessRights rights = new FileHandlerAccessRights();
		rights.initWithStringContent(content);
		Thread reloader = new Thread(() -> {
			for (int i = 0; i < 10; i++) {
				try {
					rights.initWithStringContent(content);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		});
		reloader.start();
		try {
			// The main thread keeps checking for as long as the ten reloads run on the other
			// thread.
			while (reloader.isAlive()) {
				assertTrue(rights.hasRights(new File("/dunes/dev/a"), Rights.read));
			}
		} finally {
			// join in finally keeps the reloader from running past the end of the test.
			reloader.join();
		}
	}

	@Test
	public void factoryInstallsTheShippedDefaultRules() throws IOException {
		File home = temp.getRoot();
		File conf = new File(temp.newFolder("conf"), "js-io-rights.conf");
		// The factory puts conf/js-io-rights.conf under this home directory. invalidateDefault
		// first drops any cached instance so it is built again.
		System.setProperty("server.home.dir", home.getPath());
		try {
			FileHandlerAccessRightsFactory.invalidateDefault();
			FileHandlerAccessRights rights = FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights();
			try (InputStream shipped = FileHandlerAccessRightsFactory.class.getResourceAsStream("js-io-rights-default.conf")) {
				// On first use the file is a byte-for-byte copy of the bundled resource.
				assertArrayEquals(shipped.readAllBytes(), Files.readAllBytes(conf.toPath()));
			}
			assertFalse(rights.hasRights(new File("/usr/lib"), Rights.read));
			assertTrue(rights.hasRights(TMP, Rights.write));
			// Without an invalidate, the getter returns the same cached object.
			assertSame(rights, FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights());

			// An edited file is kept and read.
			Files.write(conf.toPath(), "+r /usr\n".getBytes(StandardCharsets.UTF_8));
			FileHandlerAccessRightsFactory.invalidateDefault();
			rights = FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights();
			assertTrue(rights.hasRights(new File("/usr/lib"), Rights.read));
			assertEquals("+r /usr\n", new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));

			// A definition path that points to a missing file makes the next load throw.
			System.setProperty("com.vmware.js.io-access-definition", new File(home, "missing.conf").getPath());
			FileHandlerAccessRightsFactory.invalidateDefault();
			try {
				FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights();
				fail();
			} catch (RuntimeException expected) {
			}
			// After that failed load the getter still returns an instance, and it refuses
			// /usr/lib.
			assertFalse(FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(new File("/usr/lib"), Rights.read));
		} finally {
			// Clearing both properties and the cache keeps other tests from getting this test's
			// rules.
			System.clearProperty("server.home.dir");
			System.clearProperty("com.vmware.js.io-access-definition");
			FileHandlerAccessRightsFactory.invalidateDefault();
		}
	}
}
