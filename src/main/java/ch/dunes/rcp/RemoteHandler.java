/*
 * Provides the logic the remote handlers share. Subclasses only open a Connection to a host and
 * port, while this class picks the address, looks up and lists entries, and creates the copy and
 * delete processes. Those processes receive this handler and open their own connection in their
 * initialize step. find and fail turn every failure into an RCPException.
 */
package ch.dunes.rcp;

import ch.dunes.io.FileHelper;
import ch.dunes.io.remote.RemoteFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * Base of the handlers for remote hosts (FTP, SSH): the CmdHandler calls run over a Connection
 * that the protocol's handler opens to the remote address of the CmdProtocol, the source for GET
 * and the destination for PUT and CMD. CmdHandlerFactory shares one handler per protocol, so a
 * handler keeps no connection: each call and each process opens its own and closes it.
 */
public abstract class RemoteHandler implements CmdHandler {

    /**
     * An open, logged-in connection to a remote host.
     */
    public interface Connection {
        /** Returns the entry at the path, or <code>null</code> when there is none. */
        RemoteFile stat(String path) throws Exception;

        /** Returns the entries of a folder, without "." and "..". */
        List<RemoteFile> list(String folder) throws Exception;

        InputStream read(String path) throws Exception;

        OutputStream write(String path) throws Exception;

        void delete(RemoteFile file) throws Exception;

        /** Closes the connection, ignoring errors. */
        void close();
    }

    /**
     * Opens a connection; port 0 (<code>CmdProtocol.DEFUALT_PORT</code>) is the protocol's own.
     * @throws RCPException 980 when the host does not answer, 530 when the login is refused
     */
    protected abstract Connection connect(CmdProtocol protocol, String host, int port) throws RCPException;

    /**
     * Package-private so the processes in this package can open their own connection with the same
     * choice of address.
     */
    Connection connect(CmdProtocol protocol) throws RCPException {
        InetSocketAddress remote = protocol.getDirection() == CmdProtocol.DIRECTION_GET ? protocol.getSource() : protocol.getDestination();
        return connect(protocol, remote.getHostString(), remote.getPort());
    }

    /**
     * Returns the given RCPException, or a new one with the code for any other failure.
     */
    static RCPException fail(CmdProtocol protocol, String path, Exception e, int code) {
        // Keeps the specific code of an RCPException raised further down, for instance the
        // missing-file error from find, instead of replacing it with the generic code.
        return e instanceof RCPException ? (RCPException) e : new RCPException(protocol, path, code);
    }

    /**
     * Returns the entry at the path, throws 902 when it is missing.
     */
    static RemoteFile find(Connection connection, CmdProtocol protocol, String path) throws Exception {
        // stat signals a missing entry with null, and this turns it into ERROR_FILE_NOT_FOUND
        // once, instead of every caller checking for it.
        RemoteFile result = connection.stat(path);
        if (result == null) {
            throw new RCPException(protocol, path, RCPException.ERROR_FILE_NOT_FOUND);
        }
        return result;
    }

    public RemoteFileProcess createCopyProcess(CmdProtocol protocol, RemoteFile source, RemoteFile destination) throws RCPException {
        // Only a GET writes on this machine, so only then are the destination's parent folders
        // created before the process exists; an IOException there is reported as
        // ERROR_UNABLE_TO_CREATE_FILE.
        if (protocol.getDirection() == CmdProtocol.DIRECTION_GET) {
            try {
                FileHelper.createDirectoryStructure(FileHelper.getDirectory(destination.getFullPath()));
            } catch (IOException e) {
                throw new RCPException(protocol, destination.getFullPath(), RCPException.ERROR_UNABLE_TO_CREATE_FILE);
            }
        }
        return new RemoteFileCopy(this, protocol, source, destination);
    }

    public RemoteFile[] getRemoteFiles(CmdProtocol protocol, RemoteFile root) throws RCPException {
        Connection connection = connect(protocol);
        try {
            RemoteFile folder = find(connection, protocol, root.getFullPath());
            // A plain file lists as itself, as in LocalHandler.
            if (!folder.isDirectory()) {
                return new RemoteFile[] { folder };
            }
            // An empty folder gives an empty array.
            return connection.list(root.getFullPath()).toArray(new RemoteFile[0]);
        } catch (Exception e) {
            throw fail(protocol, root.getFullPath(), e, RCPException.ERROR_CANNOT_GET_FILE_INFO);
        } finally {
            // Runs whether the lookup returned or threw, so no connection outlives the call.
            connection.close();
        }
    }

    public RemoteFileProcess deleteFiles(CmdProtocol protocol, RemoteFile[] files) throws RCPException {
        // The files are not checked here; RemoteFileDelete checks them all in its initialize
        // before deleting any.
        return new RemoteFileDelete(this, protocol, files);
    }

    /**
     * Returns the remote entry of the given path, or the root "/" when the path is null.
     */
    public RemoteFile getRemoteFile(CmdProtocol protocol, String path) throws RCPException {
        Connection connection = connect(protocol);
        try {
            return find(connection, protocol, path == null ? "/" : path);
        } catch (Exception e) {
            throw fail(protocol, path, e, RCPException.ERROR_CANNOT_GET_FILE_INFO);
        } finally {
            connection.close();
        }
    }
}
