package ch.dunes.rcp.local;

import ch.dunes.rcp.RCPException;

import java.io.File;

/**
 *	Local process that deletes a list of local files.
 *
 */
public class LocalFileDelete extends LocalFileProcess {
	private String[] toRemove = null;
	
	protected void deleteOnAbort() {
		//nothing to do
	}
	
	/**
	 *	Creates a delete process, that will begin to delete when calling start
	 *
	 */
	public LocalFileDelete(String[] path) {
		toRemove = path;
	}
	
	public void initialize() throws RCPException {
		//we try to do some checks
		for(int i=0; i<toRemove.length; i++) {
			File f = new File(toRemove[i]);
			if(!f.exists()) {
				throw new RCPException("Local", toRemove[i], RCPException.ERROR_FILE_NOT_FOUND);
			}
			if(!f.canRead()) {
				throw new RCPException("Local", toRemove[i], RCPException.ERROR_CANNOT_DELETE_FILE);
			}
			if(!f.canWrite()) {
				throw new RCPException("Local", toRemove[i], RCPException.ERROR_CANNOT_DELETE_FILE);
			}
		}
		
		// Progress is counted in files, not bytes, so getCurrent and getSize range from 0 to the
		// number of paths.
		setSize(toRemove.length);
	}
	
	
	public void executeCommand() throws RCPException {
		int pos = 0;
		// Files are deleted in array order; an abort leaves the remaining files in place.
		while(threadContinue && pos<toRemove.length) {
			File f = new File(toRemove[pos]);
			boolean result = f.delete();
			if(!result) {
				// The first failed delete stops the loop, so earlier files stay deleted and later
				// ones are never tried.
				throw new RCPException("Local", f.getAbsolutePath(), RCPException.ERROR_CANNOT_DELETE_FILE);
			} else {
				pos++;
				this.increaseCurrent(1);
			}
		}
	}
	
	public void endProcess() {
	}

	public static void main(String[] args) {
	}
}
