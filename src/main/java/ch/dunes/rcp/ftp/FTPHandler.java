/*
 * Opens FTP connections with Apache Commons Net. connect sets up a client, logs in, switches to
 * binary and passive mode, and wraps the client in an FTPConnection that maps the Connection calls
 * onto FTPClient commands. A stream-based transfer leaves a command pending on the server, so the
 * connection records when a stream was opened and reads that reply in close before logging out.
 */
package ch.dunes.rcp.ftp;

import ch.dunes.io.remote.RemoteFile;
import ch.dunes.log.IgnoredException;
import ch.dunes.rcp.CmdProtocol;
import ch.dunes.rcp.RCPException;
import ch.dunes.rcp.RemoteHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * The CmdHandler of the FTP protocol: binary transfers in passive mode, with Apache Commons Net.
 */
public class FTPHandler extends RemoteHandler {

    public FTPHandler() {
    }

    protected Connection connect(CmdProtocol protocol, String host, int port) throws RCPException {
        FTPConnection connection = new FTPConnection(host);
        try {
            // Port 0 selects FTP.DEFAULT_PORT; a failed connect becomes ERROR_CANNOT_CONNECT
            // before any login is tried.
            connection.ftp.connect(host, port == CmdProtocol.DEFUALT_PORT ? FTP.DEFAULT_PORT : port);
        } catch (IOException e) {
            throw new RCPException(protocol, host, RCPException.ERROR_CANNOT_CONNECT);
        }
        boolean logged = false;
        try {
            // logged is false if either the login or the switch to binary type is refused; because
            // && short-circuits, the type is set only after a successful login.
            logged = connection.ftp.login(protocol.getAuth().getUserName(), protocol.getAuth().getStringPassword())
                    && connection.ftp.setFileType(FTP.BINARY_FILE_TYPE);
        } catch (IOException e) {
            connection.close();
            throw new RCPException(protocol, host, RCPException.ERROR_CONNECTION_CLOSED_BY_SERVER);
        }
        if (!logged) {
            connection.close();
            throw new RCPException(protocol, host, RCPException.ERROR_BAD_LOGIN);
        }
        // Passive mode is set only after login and applies to the later data transfers, not to the
        // control connection.
        connection.ftp.enterLocalPassiveMode();
        return connection;
    }

    private static class FTPConnection implements Connection {
        private final FTPClient ftp = new FTPClient();
        private final String host;
        // a transfer stream was opened, its end reply is read on close
        private boolean transfer = false;

        FTPConnection(String host) {
            this.host = host;
        }

        public RemoteFile stat(String path) throws IOException {
            // mlistFile returns null when the server has no entry for the path, and stat passes
            // that on as null so find can report the missing file.
            FTPFile file = ftp.mlistFile(path);
            return file == null ? null : new RemoteFile(host, file.isDirectory(), path, file.getSize(), 0, RemoteFile.FS_POSIX);
        }

        public List<RemoteFile> list(String folder) throws IOException {
            List<RemoteFile> result = new ArrayList<RemoteFile>();
            for (FTPFile file : ftp.listFiles(folder)) {
                if (!file.getName().equals(".") && !file.getName().equals("..")) {
                    result.add(new RemoteFile(host, folder, file.getRawListing()));
                }
            }
            return result;
        }

        public InputStream read(String path) throws IOException {
            return opened(ftp.retrieveFileStream(path));
        }

        public OutputStream write(String path) throws IOException {
            return opened(ftp.storeFileStream(path));
        }

        /**
         * retrieveFileStream and storeFileStream return null when the server refuses the transfer;
         * the server's reply text then becomes the IOException message.
         */
        private <T> T opened(T stream) throws IOException {
            if (stream == null) {
                throw new IOException(ftp.getReplyString());
            }
            transfer = true;
            return stream;
        }

        public void delete(RemoteFile file) throws IOException {
            if (!(file.isDirectory() ? ftp.removeDirectory(file.getFullPath()) : ftp.deleteFile(file.getFullPath()))) {
                throw new IOException(ftp.getReplyString());
            }
        }

        public void close() {
            try {
                if (transfer) {
                    // completePendingCommand reads the transfer's final reply, which the server
                    // sends only after the data stream is closed; RemoteFileCopy closes its
                    // streams before the connection.
                    ftp.completePendingCommand();
                }
                ftp.logout();
            } catch (IOException e) {
                IgnoredException.ignore(e);
            }
            try {
                ftp.disconnect();
            } catch (IOException e) {
                IgnoredException.ignore(e);
            }
        }
    }
}
