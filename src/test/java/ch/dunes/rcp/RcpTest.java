/*
 * Runs copy, list and delete through the command handler for the "local" protocol and watches each
 * process through delegate callbacks. start runs a process and reports willStart and didStart,
 * then exactly one of didFinish, didStop or didAbort, and any of the last three releases the
 * Recorder's latch. Tests wait on that latch before reading the events, the status or the files on
 * disk.
 */
package ch.dunes.rcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.dunes.io.remote.RemoteFile;

public class RcpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A local protocol with an authenticator that supplies no credentials.
	 */
	private final CmdProtocol local = CmdProtocol.createCommandProtocol("local", new EmptyAuthenticator(), null);

	/** Records the delegate calls and waits for the last one. */
	static class Recorder implements RemoteFileProcessDelegate {
		final List<String> events = new ArrayList<>();
		/**
		 * A count of 1, counted down by whichever ending callback comes.
		 */
		final CountDownLatch end = new CountDownLatch(1);
		/**
		 * Set by didStop, or by an abort that throws.
		 */
		Exception error;
		/**
		 * When non-null, the process is aborted from inside didStart with this message.
		 */
		String abortOnStart;

		void await() throws InterruptedException {
			// The test fails if no ending callback arrives within 10 seconds.
			assertTrue(end.await(10, TimeUnit.SECONDS));
		}

		public void willStart(RemoteFileProcess process) {
			events.add("willStart");
		}

		public void didStart(RemoteFileProcess process) {
			events.add("didStart");
			if (abortOnStart != null) {
				try {
					process.abort(abortOnStart, false);
				} catch (RCPException e) {
					error = e;
				}
			}
		}

		public void didStop(RemoteFileProcess process, Exception e) {
			events.add("didStop");
			error = e;
			end.countDown();
		}

		public void didFinish(RemoteFileProcess process) {
			events.add("didFinish");
			end.countDown();
		}

		public void didAbort(RemoteFileProcess process, String message) {
			events.add("didAbort " + message);
			end.countDown();
		}
	}

	@Test
	public void localCopiesListsAndDeletes() throws Exception {
		CmdHandler handler = CmdHandlerFactory.getHandler(local);
		File source = tmp.newFile("source.bin");
		byte[] data = new byte[25000];
		// A non-zero last byte shows any truncation in the copy.
		data[24999] = 7;
		Files.write(source.toPath(), data);
		// The parent folders do not exist yet, so the copy must create them.
		File target = new File(tmp.getRoot(), "new/folder/target.bin");

		RemoteFileProcess copy = handler.createCopyProcess(local, new RemoteFile(source), new RemoteFile("localhost", target.getPath()));
		Recorder recorder = new Recorder();
		copy.start("copy", recorder);
		recorder.await();
		assertEquals(List.of("willStart", "didStart", "didFinish"), recorder.events);
		assertEquals(RemoteFileProcess.STATUS_FINISHED, copy.getStatus());
		// After a finish, the progress and the size both equal the byte count, 25000.
		assertEquals(data.length, copy.getCurrent());
		assertEquals(data.length, copy.getSize());
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));

		// The folder is described through getRemoteFile, and its listing holds only the copied
		// file.
		RemoteFile[] listed = handler.getRemoteFiles(local, handler.getRemoteFile(local, target.getParent()));
		assertEquals(1, listed.length);
		assertEquals("target.bin", listed[0].getName());

		RemoteFileProcess delete = handler.deleteFiles(local, new RemoteFile[] { new RemoteFile(source), listed[0] });
		recorder = new Recorder();
		delete.start("delete", recorder);
		recorder.await();
		// Index 2 is the event after willStart and didStart.
		assertEquals("didFinish", recorder.events.get(2));
		assertFalse(source.exists() || target.exists());
	}

	@Test
	public void missingSourceGivesFileNotFound() throws Exception {
		CmdHandler handler = CmdHandlerFactory.getHandler(local);
		String missing = new File(tmp.getRoot(), "missing").getPath();
		try {
			handler.getRemoteFiles(local, new RemoteFile("localhost", missing));
			fail("missing folder listed");
		} catch (RCPException e) {
			assertEquals(RCPException.ERROR_FILE_NOT_FOUND, e.getErrorCode());
		}
		try {
			handler.getRemoteFile(local, missing);
			fail("missing file described");
		} catch (RCPException e) {
			// This call reports the failure through the message text rather than through
			// getErrorCode.
			assertEquals("100902", e.getMessage());
		}
		// A missing source does not fail when the process is created. The failure arrives later
		// through didStop with the exception, and the status is STATUS_ERROR.
		RemoteFileProcess copy = handler.createCopyProcess(local, new RemoteFile("localhost", missing), new RemoteFile("localhost", missing + "2"));
		Recorder recorder = new Recorder();
		copy.start("copy", recorder);
		recorder.await();
		assertEquals(RemoteFileProcess.STATUS_ERROR, copy.getStatus());
		assertEquals(RCPException.ERROR_FILE_NOT_FOUND, ((RCPException) recorder.error).getErrorCode());
	}

	@Test
	public void abortedProcessEndsAborted() throws Exception {
		File file = tmp.newFile("keep.txt");
		RemoteFileProcess delete = CmdHandlerFactory.getHandler(local).deleteFiles(local, new RemoteFile[] { new RemoteFile(file) });
		Recorder recorder = new Recorder();
		// Aborting during didStart must stop the delete before the file is removed.
		recorder.abortOnStart = "stop";
		delete.start("delete", recorder);
		recorder.await();
		assertEquals("didAbort stop", recorder.events.get(2));
		assertEquals(RemoteFileProcess.STATUS_ABORT, delete.getStatus());
		assertFalse(delete.isRunning());
		assertTrue(file.exists());
	}

	@Test(expected = NoSuchProtocolException.class)
	public void unknownProtocolIsRefused() throws Exception {
		// A protocol name with no handler is refused with NoSuchProtocolException.
		CmdHandlerFactory.getHandler(CmdProtocol.createCommandProtocol("nope", null, null));
	}
}
