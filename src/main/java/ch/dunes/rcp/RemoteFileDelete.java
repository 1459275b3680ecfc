/*
 * Deletes a fixed set of remote entries as a LocalFileProcess. initialize opens one connection and
 * checks that every entry exists before anything is removed. executeCommand then deletes them in
 * order, one progress step per entry. endProcess expects the connection opened by initialize.
 */
package ch.dunes.rcp;

import ch.dunes.io.remote.RemoteFile;
import ch.dunes.rcp.local.LocalFileProcess;

import java.util.Arrays;

/**
 * Deletes remote files, and empty folders, over a connection of a RemoteHandler.
 */
public class RemoteFileDelete extends LocalFileProcess {

    private final RemoteHandler handler;
    private final CmdProtocol protocol;
    private final RemoteFile[] toRemove;
    private RemoteHandler.Connection connection = null;

    public RemoteFileDelete(RemoteHandler handler, CmdProtocol protocol, RemoteFile[] files) {
        this.handler = handler;
        this.protocol = protocol;
        // A copy, so later changes to the caller's array do not change what gets deleted.
        toRemove = Arrays.copyOf(files, files.length);
    }

    @Override
    public void initialize() throws RCPException {
        connection = handler.connect(protocol);
        String path = null;
        try {
            for (int i = 0; i < toRemove.length; i++) {
                path = toRemove[i].getFullPath();
                RemoteHandler.find(connection, protocol, path);
            }
        } catch (Exception e) {
            endProcess();
            throw RemoteHandler.fail(protocol, path, e, RCPException.ERROR_CANNOT_GET_FILE_INFO);
        }
        // The total is the number of entries, matching the increaseCurrent(1) after each deletion.
        setSize(toRemove.length);
    }

    @Override
    public void executeCommand() throws RCPException {
        int pos = 0;
        while (threadContinue && (pos < toRemove.length)) {
            try {
                connection.delete(toRemove[pos]);
            } catch (Exception e) {
                endProcess();
                throw new RCPException(protocol, toRemove[pos].getFullPath(), RCPException.ERROR_CANNOT_DELETE_FILE);
            }
            pos++;
            increaseCurrent(1);
        }
    }

    @Override
    public void endProcess() {
        connection.close();
    }

    @Override
    protected void deleteOnAbort() {
    }
}
