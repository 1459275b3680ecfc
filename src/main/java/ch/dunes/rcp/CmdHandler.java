package ch.dunes.rcp;

import ch.dunes.io.remote.RemoteFile;

public interface CmdHandler {
    /**
     * Create a dunes remote process
     * @param protocol The cmd protocol
     * @param source The source file
     * @param destination The destination file
     * @return The copy process [ <code>{@link RemoteFileProcess}</code> ]
     * @throws RCPException
     */
    public RemoteFileProcess createCopyProcess(CmdProtocol protocol, RemoteFile source, RemoteFile destination) throws RCPException;

    /**
     * Return a list of file from a directory
     * @param protocol The cmd protocol
     * @param source The remote directory
     * @return The list of remote file [ <code>{@link RemoteFile}[] </code> ]
     * @throws RCPException
     */
    public RemoteFile[] getRemoteFiles(CmdProtocol protocol, RemoteFile source) throws RCPException;

    /**
     * Delete remote files
     * @param protocol The cmd protocol
     * @param source The list of file to delete
     * @return The remote process [ <code>{@link RemoteFileProcess} <code> ]
     * @throws RCPException
     */
    public RemoteFileProcess deleteFiles(CmdProtocol protocol, RemoteFile[] source) throws RCPException;

    /**
     * Returns a remote file
     * @param protocol The cmd protocol
     * @param path The path of the remote file
     * @return The remote file [ <code>{@link RemoteFile}</code> ]
     * @throws RCPException
     */
    public RemoteFile getRemoteFile(final CmdProtocol protocol, final String path) throws RCPException;
}
