/*
 * Copies one local file to another path in chunks, reporting progress and stopping early when the
 * inherited threadContinue flag goes false. The constructor only stores the two paths. initialize
 * must run before executeCommand, because it opens both streams that the copy loop uses and sets
 * the expected total size. endProcess flushes and closes both streams, while deleteOnAbort closes
 * the output and removes the partial destination file.
 */
package ch.dunes.rcp.local;

import ch.dunes.log.IgnoredException;
import ch.dunes.rcp.RCPException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies a local file, stopping early when the running thread is asked to stop.
 */
public class LocalFileCopy extends LocalFileProcess {

    private String source = null;
    private String destination = null;
    private FileOutputStream fos = null;
    private FileInputStream fis = null;

    @Override
    protected void deleteOnAbort() {
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                IgnoredException.ignore(e);
            }
        }
        // A failed delete is only printed to standard error, so aborting never throws.
        boolean ok = new File(destination).delete();
        if (!ok) {
            System.err.println("Cannot delete file (Local Copy) '" + destination + "' on abort !");
        }
    }

    /**
     * @param src
     *            the full path name of the source to copy
     * @param dst
     *            the full path name of the destination
     */
    public LocalFileCopy(String src, String dst) {
        source = src;
        destination = dst;
    }

    @Override
    public void initialize() throws RCPException {

        File f = new File(source);
        if (!f.exists()) {
            throw new RCPException("Local", source, RCPException.ERROR_FILE_NOT_FOUND);
        }
        if (!f.canRead()) {
            throw new RCPException("Local", source, RCPException.ERROR_FILE_UNREADABLE);
        }
        try {
            new File(destination).createNewFile(); // creates it
            fos = new FileOutputStream(destination);
            fis = new FileInputStream(source);
        } catch (FileNotFoundException e) {
            // A null output stream means the destination could not be opened. Otherwise the input
            // failed, so the opened output is closed and the source is reported instead.
            if (fos == null) {
                throw new RCPException("Local", destination, RCPException.ERROR_UNABLE_TO_CREATE_FILE);
            }
            endProcess();
            throw new RCPException("Local", source, RCPException.ERROR_FILE_NOT_FOUND);
        } catch (IOException e) {
            throw new RCPException("Local", destination, RCPException.ERROR_UNABLE_TO_CREATE_FILE);
        }
        /*
         * finaly set the end of transfer in terms of current. Used for the monitoring
         */
        setSize(f.length());
    }

    @Override
    public void executeCommand() throws RCPException {

        byte[] buffer = new byte[10240];

        int read = 0;

        try {
            // The loop ends at end of stream (-1) or when a stop is requested. A 25000-byte file
            // is copied as 10240, 10240 and 4520 bytes.
            while (((read = fis.read(buffer)) != -1) && threadContinue) {
                fos.write(buffer, 0, read);
                // Flushing after every chunk keeps the destination in step with the reported
                // progress.
                fos.flush();
                increaseCurrent(read);
            }
        } catch (IOException e) {
            endProcess();
            throw new RCPException("Local", source, RCPException.ERROR_UNABLE_TO_COPY_FILE);
        }

    }

    @Override
    public void endProcess() {
        // we attempt to flush at the system level
        try {
            fos.flush();
            // sync asks the operating system to force the written bytes to the device.
            fos.getFD().sync();
        } catch (Exception e) {
            IgnoredException.ignore(e);
        }
        try {
            // Each close has its own try, so a failure, or a stream that was never opened, does
            // not stop the next close.
            fos.close();
        } catch (Exception e) {
            IgnoredException.ignore(e);
        }
        try {
            fis.close();
        } catch (Exception e) {
            IgnoredException.ignore(e);
        }
    }

}
