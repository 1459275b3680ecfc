/*
 * Checks the three ways a RemoteFile is built: from a local File with a host name, from a host and
 * a path string, and from a host, a directory and one line of a long directory listing. A file
 * built from a host and path is never backed by a real file, so its access checks report false.
 * The last test encodes one RemoteFile into a byte buffer at an offset and decodes it, then passes
 * it through Java serialization, and compares both results field by field.
 */
package ch.dunes.io.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void describesLocalFileAndHostPath() throws Exception {
		File file = tmp.newFile("data.txt");
		// 42 zero bytes give length() a known size to check against.
		Files.write(file.toPath(), new byte[42]);
		RemoteFile local = new RemoteFile(file, "host1");
		// getFullPath uses forward slashes only, so the expected value is normalised the same way
		// for Windows paths.
		assertEquals(file.getAbsolutePath().replace('\\', '/'), local.getFullPath());
		assertEquals("data.txt", local.getName());
		assertEquals(42, local.length());
		assertTrue(local.isFile() && local.canRead() && local.canWrite());
		assertTrue(new RemoteFile(tmp.getRoot(), "host1").isDirectory());

		// The argument order here is host first, then path, the reverse of the File constructor
		// above.
		RemoteFile remote = new RemoteFile("host2", "C:\\data\\file.txt");
		assertEquals("C:/data/file.txt", remote.getFullPath());
		assertEquals("C:/data", remote.getParent());
		// The suffix is added as given, with no slash added or removed: "C:/data/file.txt" + "/x".
		assertEquals("C:/data/file.txt/x", remote.pathByAppending("/x"));
		assertFalse(remote.canRead() || remote.canWrite());
		assertEquals(remote, new RemoteFile("host2", "C:/data/file.txt"));
		// The set collapses the two equal files to one, so hashCode must agree with equals.
		assertEquals(1, new HashSet<>(Arrays.asList(remote, new RemoteFile("host2", "C:/data/file.txt"))).size());
		// With equal paths the order falls to the host, and "host2" sorts before "host3".
		assertTrue(remote.compareTo(new RemoteFile("host3", "C:/data/file.txt")) < 0);
		// A path holding a semicolon or a single quote makes the constructor throw
		// IllegalArgumentException, even a path that is nothing but ";".
		for (String path : new String[] { ";", "/data/a;b", "/data/it's.txt" }) {
			try {
				new RemoteFile("host2", path);
				fail("unauthorized path " + path);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void readsListCommandLines() {
		// The size is read from the fifth field (42) and the name is the text after the time,
		// appended to the directory.
		RemoteFile file = new RemoteFile("h", "/home/data", "-rw-r--r-- 1 bob staff 42 Jan 1 12:00 a");
		assertEquals("/home/data/a", file.getFullPath());
		assertEquals(42, file.length());
		assertTrue(file.isFile());
		// The double space survives, so the name is taken as the rest of the line rather than one
		// whitespace-split token.
		assertEquals("/home/data/my  notes.txt", new RemoteFile("h", "/home/data", "-rw-r--r-- 1 bob staff 5 Jan 1 12:00 my  notes.txt").getFullPath());
		// When the directory path already ends with the listed name, the name is not appended a
		// second time.
		assertEquals("/home/data/a.txt", new RemoteFile("h", "/home/data/a.txt", "-rw-r--r-- 1 bob staff 5 Jan 1 12:00 a.txt").getFullPath());
		// ".." resolves to the parent of the directory, and the trailing slash is ignored:
		// "/home/data/" gives "/home".
		RemoteFile parent = new RemoteFile("h", "/home/data/", "drwxr-xr-x 2 bob staff 4096 Jan 1 12:00 ..");
		assertEquals("/home", parent.getFullPath());
		assertTrue(parent.isDirectory());
		assertEquals("/home/data", new RemoteFile("h", "/home/data", "drwxr-xr-x 2 bob staff 4096 Jan 1 12:00 .").getFullPath());
		try {
			// A "total" header from a listing is not an entry line, so it is rejected.
			new RemoteFile("h", "/home", "total 8");
			fail("not a list line");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void binaryFormsRoundTrip() throws Exception {
		// Arguments are host, directory flag, path, length, access rights and file system type.
		RemoteFile file = new RemoteFile("host", true, "/srv/dir", 1234L, 0x0ff0, RemoteFile.FS_NTFS);

		// Three spare bytes in front show that writing and reading honour the offset rather than
		// starting at zero.
		byte[] buffer = new byte[3 + file.getEncodedByteSize()];
		// writeByte returns the number of bytes written, while readByte returns the index just
		// past the data, so both must land on the same end.
		int end = file.writeByte(buffer, 3) + 3;
		RemoteFile decoded = new RemoteFile();
		assertEquals(end, decoded.readByte(buffer, 3));
		// The encoded data fills the buffer exactly, so getEncodedByteSize matches what writeByte
		// writes.
		assertEquals(buffer.length, end);
		assertSameFile(file, decoded);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(file);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertSameFile(file, (RemoteFile) in.readObject());
		}
	}

	private static void assertSameFile(RemoteFile expected, RemoteFile actual) {
		// toString is compared together with the fields it may not show.
		assertEquals(expected.toString(), actual.toString());
		assertEquals(expected.length(), actual.length());
		assertEquals(expected.getAccessRights(), actual.getAccessRights());
		assertEquals(expected.getFileSystemType(), actual.getFileSystemType());
		assertEquals(expected.isDirectory(), actual.isDirectory());
	}
}
