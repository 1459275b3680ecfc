/*
 * Opens SFTP connections with JSch. connect creates a password session, applies the optional
 * cipher to both directions and opens an sftp channel. SFTPConnection maps the Connection calls
 * onto that channel. If the channel cannot be opened, the session is disconnected before the error
 * is thrown, and close ends the channel before the session.
 */
package ch.dunes.rcp.ssh;

import ch.dunes.io.remote.RemoteFile;
import ch.dunes.rcp.CmdAuthenticator;
import ch.dunes.rcp.CmdProtocol;
import ch.dunes.rcp.RCPException;
import ch.dunes.rcp.RemoteHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

/**
 * The CmdHandler of the SSH protocol, over SFTP with JSch. The host key is not checked. When the
 * authenticator has the <code>CmdAuthenticator.CIPHER_PROP</code> property, the session uses
 * that cipher.
 */
public class SSHHandler extends RemoteHandler {

    public SSHHandler() {
    }

    protected Connection connect(CmdProtocol protocol, String host, int port) throws RCPException {
        CmdAuthenticator auth = protocol.getAuth();
        Session session = null;
        try {
            // Port 0 selects 22, the standard SSH port.
            session = new JSch().getSession(auth.getUserName(), host, port == CmdProtocol.DEFUALT_PORT ? 22 : port);
            session.setPassword(auth.getStringPassword());
            session.setConfig("StrictHostKeyChecking", "no");
            String cipher = auth.getProperty(CmdAuthenticator.CIPHER_PROP);
            if (cipher != null) {
                // The same cipher name is set for client-to-server and server-to-client, so the
                // session offers only that cipher in each direction.
                session.setConfig("cipher.c2s", cipher);
                session.setConfig("cipher.s2c", cipher);
            }
            session.connect();
        } catch (JSchException e) {
            // Only the exception message tells the two cases apart: one starting with "Auth"
            // becomes ERROR_BAD_LOGIN, anything else ERROR_CANNOT_CONNECT.
            boolean login = e.getMessage().startsWith("Auth");
            throw new RCPException(protocol, host, login ? RCPException.ERROR_BAD_LOGIN : RCPException.ERROR_CANNOT_CONNECT);
        }
        try {
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            return new SFTPConnection(host, session, channel);
        } catch (JSchException e) {
            // The session is already connected at this point, so it is disconnected before the
            // error leaves.
            session.disconnect();
            throw new RCPException(protocol, host, RCPException.ERROR_CANNOT_OPEN_CONNECTION);
        }
    }

    private static class SFTPConnection implements Connection {
        private final String host;
        private final Session session;
        private final ChannelSftp channel;

        SFTPConnection(String host, Session session, ChannelSftp channel) {
            this.host = host;
            this.session = session;
            this.channel = channel;
        }

        public RemoteFile stat(String path) throws SftpException {
            try {
                SftpATTRS attrs = channel.stat(path);
                return new RemoteFile(host, attrs.isDir(), path, attrs.getSize(), 0, RemoteFile.FS_POSIX);
            } catch (SftpException e) {
                // Only a missing path becomes null, matching the Connection contract that find
                // relies on; every other SFTP error, such as permission denied, is rethrown.
                if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                    return null;
                }
                throw e;
            }
        }

        public List<RemoteFile> list(String folder) throws SftpException {
            List<RemoteFile> result = new ArrayList<RemoteFile>();
            // ls yields untyped elements here, so each one is cast to LsEntry.
            for (Object entry : channel.ls(folder)) {
                ChannelSftp.LsEntry ls = (ChannelSftp.LsEntry) entry;
                if (!ls.getFilename().equals(".") && !ls.getFilename().equals("..")) {
                    result.add(new RemoteFile(host, folder, ls.getLongname()));
                }
            }
            return result;
        }

        public InputStream read(String path) throws SftpException {
            return channel.get(path);
        }

        public OutputStream write(String path) throws SftpException {
            return channel.put(path);
        }

        public void delete(RemoteFile file) throws SftpException {
            // An SFTP rmdir removes only empty folders, so a folder that still has contents makes
            // the call fail.
            if (file.isDirectory()) {
                channel.rmdir(file.getFullPath());
            } else {
                channel.rm(file.getFullPath());
            }
        }

        public void close() {
            channel.disconnect();
            session.disconnect();
        }
    }
}
