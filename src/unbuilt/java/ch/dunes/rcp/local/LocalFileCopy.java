/*
 * Copies the source file to the destination on the worker thread of LocalFileProcess: initialize
 * checks the source and opens both streams into fos and fis, executeCommand copies in chunks,
 * endProcess flushes and closes them, and deleteOnAbort removes the partial destination.
 */
package ch.dunes.rcp.local;

import ch.dunes.rcp.RCPException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *	Local process that copies one local file to another local file.
 *
 */
public class LocalFileCopy extends LocalFileProcess {
	private String source = null;
	private String destination = null;
	
	private FileOutputStream fos = null;
	private FileInputStream fis = null;
	
	protected void deleteOnAbort() {
		if(fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
			}
		}
		// Failure to delete is only printed; the abort still completes.
		boolean ok = new File(destination).delete();
		if(!ok) {
			//FIXME USE LOG SYSTEM
			System.err.println("Cannot delete file (Local Copy) '" + destination  + "' on abort !");
		}
	}
	
	/**
	 *	Creates a copy process, that will begin to transfer when calling start
	 *
	 */
	public LocalFileCopy(String src, String dst) {
		source = src;
		destination = dst;
	}
	
	public void initialize() throws RCPException {
		//we try to do some checks
		File f = new File(source);
		if(!f.exists()) {
			throw new RCPException("Local", source, RCPException.ERROR_FILE_NOT_FOUND);
		}
		if(!f.canRead()) {
			throw new RCPException("Local", source, RCPException.ERROR_FILE_UNREADABLE);
		}
		
		//try to create dest
		try {
			// createNewFile leaves an existing file alone; the output stream opened next truncates
			// it to empty.
			new File(destination).createNewFile();
			fos = new FileOutputStream(destination);
			fis = new FileInputStream(source);
		} catch (FileNotFoundException e) {
			// With the output already open, the failure came from opening the source, so the
			// output is closed before reporting.
			if(fos == null) {
				throw new RCPException("Local", destination, RCPException.ERROR_UNABLE_TO_CREATE_FILE);
			}
			endProcess();
			throw new RCPException("Local", source, RCPException.ERROR_FILE_NOT_FOUND);
		} catch (IOException e) {
			throw new RCPException("Local", destination, RCPException.ERROR_UNABLE_TO_CREATE_FILE);
		}
		
		setSize(f.length());
	}
	
	
	public void executeCommand() throws RCPException {
		File f = new File(source);
		
		byte[] buffer = new byte[10240];
		int read = 0;
		try {
			// A 25000-byte file is copied as chunks of 10240, 10240 and 4520 bytes, each added to
			// current.
			while((read = fis.read(buffer)) != -1 && threadContinue) {				 
				fos.write(buffer, 0, read);
				fos.flush();
				increaseCurrent(read);
			}
		} catch (IOException e) {
			endProcess();
			throw new RCPException("Local", source, RCPException.ERROR_UNABLE_TO_COPY_FILE);
		}
	}
	
	/**
	 * Each step has its own try, so a failed sync or a null stream does not skip the closes that
	 * follow.
	 */
	public void endProcess() {
		try {
			fos.flush();
			fos.getFD().sync();
		} catch(Exception e) {}
		try {
			fos.close();
		} catch(Exception e) {}
		try {
			fis.close();
		} catch(Exception e) {}
	}
	
}
