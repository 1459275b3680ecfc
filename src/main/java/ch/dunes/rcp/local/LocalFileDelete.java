/*
 * Deletes a list of local files, blocking until done and counting one progress unit per file.
 * initialize checks every path before any file is removed, and sets the total to the number of
 * paths. executeCommand then deletes them in order until the list ends or a stop is requested. The
 * first failed delete throws, and files deleted before it stay deleted.
 */
package ch.dunes.rcp.local;

import ch.dunes.rcp.RCPException;

import java.io.File;
import java.util.Arrays;

/**
 * this is a blocking operation
 */
public class LocalFileDelete extends LocalFileProcess {

    private String[] toRemove = null;

    public LocalFileDelete(String[] path) {
        if (path != null) {
            // Copying the array keeps later changes to the caller's array out of the delete list.
            toRemove = Arrays.copyOf(path, path.length);
        } else {
            toRemove = null;
        }
    }

    @Override
    public void initialize() throws RCPException {
        // A missing or locked third path fails here before the first two are touched.
        for (int i = 0; i < toRemove.length; i++) {
            File f = new File(toRemove[i]);
            if (!f.exists()) {
                throw new RCPException("Local", toRemove[i], RCPException.ERROR_FILE_NOT_FOUND);
            }
            if (!f.canRead()) {
                throw new RCPException("Local", toRemove[i], RCPException.ERROR_CANNOT_DELETE_FILE);
            }
            if (!f.canWrite()) {
                throw new RCPException("Local", toRemove[i], RCPException.ERROR_CANNOT_DELETE_FILE);
            }
        }
        /*
         * finally set the end of transfer in terms of current. Used for the monitoring
         */
        setSize(toRemove.length);
    }

    @Override
    public void executeCommand() throws RCPException {

        // we delete one by one
        int pos = 0;
        while (threadContinue && (pos < toRemove.length)) {
            File f = new File(toRemove[pos]);
            boolean result = f.delete();
            if (!result) {
                // The absolute path is reported, so relative inputs are resolved in the error.
                throw new RCPException("Local", f.getAbsolutePath(),
                        RCPException.ERROR_CANNOT_DELETE_FILE);
            }
            pos++;
            increaseCurrent(1);
        }
    }

    @Override
    public void endProcess() {

    }

    public static void main(String[] args) {

    }

    @Override
    protected void deleteOnAbort() {

    }

}
