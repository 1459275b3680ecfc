/*
 * Runs the FTP and SSH command handlers end to end against an embedded Apache FtpServer and an
 * embedded Apache MINA SSHD serving SFTP, both bound to the loopback address on ports the system
 * picks. startServers creates both servers once per class under one temporary folder, and
 * stopServers shuts them down; tests reach them only through CmdProtocol objects built from the
 * recorded ports. putListGetDelete drives one handler through upload, listing, download and
 * delete, checking sizes and bytes at each step. The last test checks that a bad login, a missing
 * path and a closed port each surface as an RCPException with the matching error code.
 */
package ch.dunes.rcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.KexProposalOption;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.dunes.io.remote.RemoteFile;

/** FTP and SSH handlers against Apache FtpServer and Apache MINA SSHD on 127.0.0.1. */
public class RemoteHandlerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static FtpServer ftp;
	private static int ftpPort;
	private static SshServer ssh;
	/**
	 * Set by the SSH password authenticator on every login attempt, so after a test it holds the
	 * client-to-server cipher negotiated in the latest session.
	 */
	private static String sshCipher;

	@BeforeClass
	public static void startServers() throws Exception {
		File ftpHome = tmp.newFolder("ftp");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 makes the system choose a free port; the real number exists only once the server
		// is bound, so it is read back from the listener after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("bob");
		user.setPassword("pw");
		user.setHomeDirectory(ftpHome.getPath());
		user.setAuthorities(List.of(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		// The single test user, with its home folder and write permission, is saved into the user
		// manager after that manager is installed on the factory, so FTP logins resolve against
		// it.
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
		// The cast reaches the listener's bound port, which is assigned only by start; reading it
		// before start would not give the port in use.
		ftpPort = ((DefaultFtpServer) ftp).getListener("default").getPort();

		ssh = SshServer.setUpDefaultServer();
		ssh.setHost("127.0.0.1");
		ssh.setPort(0);
		ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		ssh.setPasswordAuthenticator((name, password, session) -> {
			// Recording the cipher here works because SSH password authentication runs after key
			// exchange, so the negotiated parameter is already set when this lambda is called.
			sshCipher = session.getNegotiatedKexParameter(KexProposalOption.C2SENC);
			return "bob".equals(name) && "pw".equals(password);
		});
		ssh.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// SFTP paths are rooted at their own temporary folder, so remote "/" lists only the files
		// the SSH test uploads.
		ssh.setFileSystemFactory(new VirtualFileSystemFactory(tmp.newFolder("ssh").toPath()));
		ssh.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		ftp.stop();
		ssh.stop();
	}

	/**
	 * Starts the process under the label "test", blocks until the recorder reports an end, then
	 * requires the finished status, so a transfer that fails or stops early fails the test.
	 */
	private static void run(RemoteFileProcess process) throws Exception {
		RcpTest.Recorder recorder = new RcpTest.Recorder();
		process.start("test", recorder);
		recorder.await();
		assertEquals(RemoteFileProcess.STATUS_FINISHED, process.getStatus());
	}

	private static void putListGetDelete(String name, int port, CmdAuthenticator auth) throws Exception {
		InetSocketAddress remote = new InetSocketAddress("127.0.0.1", port);
		CmdProtocol put = CmdProtocol.createPutProtocol(name, auth, null, remote);
		CmdProtocol get = CmdProtocol.createGetProtocol(name, auth, null, remote);
		CmdProtocol cmd = CmdProtocol.createCommandProtocol(name, auth, remote);
		CmdHandler handler = CmdHandlerFactory.getHandler(put);
		// Two payloads: a 30000-byte block that is zero except for a final byte of 9, so a cut-off
		// or misplaced tail shows in the byte comparison, and a short text.
		byte[][] data = { new byte[30000], "second".getBytes() };
		data[0][29999] = 9;
		for (int i = 0; i < 2; i++) {
			File local = tmp.newFile(name + i);
			Files.write(local.toPath(), data[i]);
			// Uploads go to /f0.bin and /f1.bin, and getCurrent must equal the payload length,
			// meaning every byte was counted as transferred.
			RemoteFileProcess copy = handler.createCopyProcess(put, new RemoteFile(local), new RemoteFile("127.0.0.1", "/f" + i + ".bin"));
			run(copy);
			assertEquals(data[i].length, copy.getCurrent());
		}

		RemoteFile[] listed = handler.getRemoteFiles(cmd, handler.getRemoteFile(cmd, "/"));
		// The assertions that follow rely on RemoteFile's natural order putting /f0.bin before
		// /f1.bin.
		Arrays.sort(listed);
		assertEquals(2, listed.length);
		for (int i = 0; i < 2; i++) {
			assertEquals("/f" + i + ".bin", listed[i].getFullPath());
			assertEquals(data[i].length, listed[i].length());
			// The parent folder "<name>/back" is not created here, so the download must create it
			// or reading the bytes back fails.
			File back = new File(tmp.getRoot(), name + "/back/f" + i);
			RemoteFileProcess copy = handler.createCopyProcess(get, listed[i], new RemoteFile("localhost", back.getPath()));
			run(copy);
			assertEquals(data[i].length, copy.getSize());
			assertArrayEquals(data[i], Files.readAllBytes(back.toPath()));
		}

		// After /f0.bin is deleted, the listing is fetched again through a fresh RemoteFile for
		// "/" and must hold only f1.bin; getName gives the bare name while getFullPath includes
		// the leading slash.
		run(handler.deleteFiles(cmd, new RemoteFile[] { listed[0] }));
		listed = handler.getRemoteFiles(cmd, new RemoteFile("127.0.0.1", "/"));
		assertEquals(1, listed.length);
		assertEquals("f1.bin", listed[0].getName());
	}

	@Test
	public void ftpPutsListsGetsAndDeletes() throws Exception {
		putListGetDelete("FTP", ftpPort, new CmdAuthenticator("bob", "pw"));
	}

	@Test
	public void sshPutsListsGetsAndDeletesWithTheChosenCipher() throws Exception {
		CmdAuthenticator auth = new CmdAuthenticator("bob", "pw");
		// The cipher property asks for aes256-ctr; the assertion after the run uses the value
		// captured by the server's authenticator to check that the session really negotiated it.
		auth.setProperty(CmdAuthenticator.CIPHER_PROP, "aes256-ctr");
		putListGetDelete("SSH", ssh.getPort(), auth);
		assertEquals("aes256-ctr", sshCipher);
	}

	/**
	 * Passes only when the lookup of path throws an RCPException with the given code; a lookup
	 * that returns normally reaches fail.
	 */
	private static void assertCode(int code, CmdProtocol protocol, String path) throws Exception {
		try {
			CmdHandlerFactory.getHandler(protocol).getRemoteFile(protocol, path);
			fail("no error for " + protocol.getName() + " " + path);
		} catch (RCPException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void badLoginMissingPathAndNoServerAreRefused() throws Exception {
		int closed;
		// Binding a socket and closing it at once gives a loopback port that most likely has no
		// listener, which is used for the cannot-connect case.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		int[] ports = { ftpPort, ssh.getPort() };
		String[] names = { "FTP", "SSH" };
		CmdAuthenticator auth = new CmdAuthenticator("bob", "pw");
		for (int i = 0; i < 2; i++) {
			InetSocketAddress remote = new InetSocketAddress("127.0.0.1", ports[i]);
			assertCode(RCPException.ERROR_BAD_LOGIN, CmdProtocol.createCommandProtocol(names[i], new CmdAuthenticator("bob", "wrong"), remote), "/");
			assertCode(RCPException.ERROR_FILE_NOT_FOUND, CmdProtocol.createCommandProtocol(names[i], auth, remote), "/missing");
			assertCode(RCPException.ERROR_CANNOT_CONNECT, CmdProtocol.createCommandProtocol(names[i], auth, new InetSocketAddress("127.0.0.1", closed)), "/");
			CmdProtocol get = CmdProtocol.createGetProtocol(names[i], auth, null, remote);
			File local = new File(tmp.getRoot(), names[i] + "-missing");
			// A download of a missing remote file does not throw here; its error comes through the
			// recorder, and the local target must not be left behind.
			RemoteFileProcess copy = CmdHandlerFactory.getHandler(get).createCopyProcess(get, new RemoteFile("127.0.0.1", "/missing"), new RemoteFile("localhost", local.getPath()));
			RcpTest.Recorder recorder = new RcpTest.Recorder();
			copy.start("missing", recorder);
			recorder.await();
			assertEquals(RCPException.ERROR_FILE_NOT_FOUND, ((RCPException) recorder.error).getErrorCode());
			assertFalse(local.exists());
		}
	}
}
