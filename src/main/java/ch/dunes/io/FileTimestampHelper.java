/*
 * Tracks whether a file's modification time has advanced, with a check interval to space out
 * checks. The constructor records the current timestamp and check time. needCheckModified reports
 * when more than the interval has passed since the last checkModified call, which refreshes both
 * values.
 */
package ch.dunes.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

public class FileTimestampHelper {

    private File file;

    private long lastModified;

    private long fileCheckInterval = 5 * 60 * 1000; // check every 5-mins

    private long lastCheck;

    public FileTimestampHelper(File file) throws FileNotFoundException {
        this.file = file;
        checkModified();
    }

    public FileTimestampHelper(File file, long fileCheckInterval) throws FileNotFoundException {
        this(file);
        this.fileCheckInterval = fileCheckInterval;
    }

    public boolean checkModified() throws FileNotFoundException {
        long modified;
        try {
            modified = file.lastModified();
        } catch (Exception e) {
            modified = 0;
        }
        // File.lastModified returns 0 for a missing or unreadable file, so zero is reported as not
        // found.
        if (modified == 0) {
            throw new FileNotFoundException("File '" + file.getPath() + "'");
        }
        lastCheck = (new Date()).getTime();
        // True only when the time moved forward; the constructor's first call compares against 0,
        // gets true and discards it.
        boolean returnValue = (modified > lastModified);
        lastModified = modified;
        return returnValue;
    }

    public boolean needCheckModified() throws FileNotFoundException {
        return (((new Date()).getTime() - lastCheck) > fileCheckInterval);
    }

    public long getFileCheckInterval() {
        return fileCheckInterval;
    }

    public void setFileCheckInterval(long fileCheckInterval) {
        this.fileCheckInterval = fileCheckInterval;
    }

    public File getFile() {
        return file;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getLastCheck() {
        return lastCheck;
    }
}
