/*
 * Runs one GET or PUT transfer as a LocalFileProcess. initialize opens a connection from the
 * RemoteHandler and the two streams, executeCommand pumps bytes between them while reporting
 * progress, and endProcess closes the streams and the connection. The CmdProtocol fixes the
 * direction in the constructor, and so decides which of src and dst is the remote path. These
 * steps share the stream and connection fields, so initialize must run first.
 */
package ch.dunes.rcp;

import ch.dunes.io.remote.RemoteFile;
import ch.dunes.rcp.local.LocalFileProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Copies one file between this machine and a remote host over a connection of a RemoteHandler:
 * GET reads the remote source into the local destination, PUT writes the local source to the
 * remote destination.
 */
public class RemoteFileCopy extends LocalFileProcess {

    private final RemoteHandler handler;
    private final CmdProtocol protocol;
    /**
     * True for GET, where remote is the source and local the destination; for PUT it is the other
     * way round.
     */
    private final boolean get;
    private final String remote;
    private final String local;
    private RemoteHandler.Connection connection = null;
    private InputStream in = null;
    private OutputStream out = null;

    public RemoteFileCopy(RemoteHandler handler, CmdProtocol protocol, RemoteFile src, RemoteFile dst) {
        this.handler = handler;
        this.protocol = protocol;
        get = protocol.getDirection() == CmdProtocol.DIRECTION_GET;
        remote = (get ? src : dst).getFullPath();
        local = (get ? dst : src).getFullPath();
    }

    @Override
    public void initialize() throws RCPException {
        File file = new File(local);
        // A PUT needs the local source to exist, while a GET creates the local file itself, so a
        // missing file only matters for PUT.
        if (!get && !file.exists()) {
            throw new RCPException(protocol, local, RCPException.ERROR_FILE_NOT_FOUND);
        }
        connection = handler.connect(protocol);
        // LocalFileProcess calls endProcess only after a success, so a failure closes here.
        try {
            if (get) {
                // The remote entry's length becomes the progress total, and find throws when the
                // remote source is missing.
                setSize(RemoteHandler.find(connection, protocol, remote).length());
                in = connection.read(remote);
                out = new FileOutputStream(file);
            } else {
                setSize(file.length());
                in = new FileInputStream(file);
                out = connection.write(remote);
            }
        } catch (Exception e) {
            endProcess();
            throw RemoteHandler.fail(protocol, remote, e, RCPException.ERROR_UNABLE_TO_COPY_FILE);
        }
    }

    @Override
    public void executeCommand() throws RCPException {
        byte[] buffer = new byte[10240];
        int read = 0;
        try {
            // Copies at most 10240 bytes per pass, adds each count to the progress and calls
            // doWait between chunks; once threadContinue turns false the loop stops before the
            // next read.
            while (threadContinue && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                increaseCurrent(read);
                doWait();
            }
        } catch (IOException e) {
            endProcess();
            throw new RCPException(protocol, remote, RCPException.ERROR_UNABLE_TO_COPY_FILE);
        }
    }

    @Override
    public void endProcess() {
        // closeQuietly skips null streams, so this also works when initialize failed before both
        // streams were opened.
        IOUtils.closeQuietly(in);
        IOUtils.closeQuietly(out);
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Removes the unfinished local file of a GET; a PUT leaves nothing on this side.
     */
    @Override
    protected void deleteOnAbort() {
        if (get && !new File(local).delete()) {
            System.err.println("Cannot delete file (Remote Copy) '" + local + "' on abort !");
        }
    }
}
