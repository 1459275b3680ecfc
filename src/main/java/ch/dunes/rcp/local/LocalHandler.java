package ch.dunes.rcp.local;

import ch.dunes.io.FileHelper;
import ch.dunes.io.remote.RemoteFile;
import ch.dunes.rcp.CmdHandler;
import ch.dunes.rcp.CmdProtocol;
import ch.dunes.rcp.RCPException;
import ch.dunes.rcp.RemoteFileProcess;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 *	This is the implementation of CmdHandler to access local resources.
 */
public class LocalHandler implements CmdHandler {
	
	
	public LocalHandler() {}

	public RemoteFileProcess createCopyProcess(CmdProtocol protocol, RemoteFile src, RemoteFile dst) throws RCPException {
		try {
			// The target's parent directories are created at once, before the copy process is even
			// started.
			assureLocalDirExists(dst.getFullPath());
		} catch (IOException e) {
			throw new RCPException("Local", dst.getFullPath(), RCPException.ERROR_UNABLE_TO_CREATE_FILE);
		}
			
		return new LocalFileCopy(src.getFullPath(), dst.getFullPath());
	}

	/**
	 *	All the process that are working in a local and remote process, should 
	 *	add a protection against not existing directories when the target is 
	 *	local to create it automaticaly.
	 *
	 * @param fileName	full path name of target file to be checked
	 */
	private void assureLocalDirExists(String fileName) throws IOException {
		String directory = FileHelper.getDirectory(fileName);
		FileHelper.createDirectoryStructure(directory);
	}

	public RemoteFileProcess deleteFiles(CmdProtocol protocol, RemoteFile[] files) throws RCPException {
		// Direction 0 is the only accepted value; the message calls it CmdProtocol.DIRECTION_CMD.
		if(protocol.getDirection() != CmdProtocol.DIRECTION_CMD) {
			throw new IllegalArgumentException("Bad direction for Local command (delete), must be CmdProtocol.DIRECTION_CMD");
		}
		String[] rFiles = new String[files.length];
		
		for(int i=0; i<files.length; i++) {
			rFiles[i] = files[i].getFullPath();
		}
		return new LocalFileDelete(rFiles);
	}
	
	/**
	 *
	 * This method should return all the sub elements of a root resource, without 
	 * any recursive research.
	 *
	 * @param protocol		contains all the information to connect to the remote handler
	 * @param root			the root resource name that we want to list the sub resources
	 * @return RemoteFile[]	the list of sub resources
	 */
	public RemoteFile[] getRemoteFiles(CmdProtocol protocol, RemoteFile root) throws RCPException {
		File f = new File(root.getFullPath());
		if(!f.exists()) {
			throw new RCPException("Local", root.getFullPath(), RCPException.ERROR_FILE_NOT_FOUND);
		}

		if(protocol.getDirection() != CmdProtocol.DIRECTION_CMD) {
			throw new IllegalArgumentException("Bad direction for Local command (list), must be CmdProtocol.DIRECTION_CMD");
		}
		
		File[] subs = f.listFiles();
		
		RemoteFile[] result = null;
		
		// listFiles returns null for a plain file or an unreadable path, and the result is then
		// just the root itself.
		if(subs == null) {
			result = new RemoteFile[1];
			result[0] = root;
		} else {					
			//the list return with some . and .. that we don't want inside
			//FIXME if we will have files ending with '.' then we will skip them !
			Vector toRet = new Vector();
			for(int i=0; i<subs.length; i++) {
				String value = subs[i].getAbsolutePath();
				// Drops any entry whose absolute path ends with '.', which includes real names
				// ending in a dot.
				if(value.charAt(value.length() - 1) != '.') {
					toRet.add(new RemoteFile(subs[i]));
				}
			}
			result = new RemoteFile[toRet.size()];
			toRet.toArray(result);
		}
		
		return result;
	}
	
	/**
	 *	Returns the local resource of the given path, or the root "/" when the path is null.
	 *
	 */
	public RemoteFile getRemoteFile(CmdProtocol protocol, String path) throws RCPException {
		File f = null;
		if(path == null) {
			// should use File.listRoots ?
			f = new File("/");
		} else {
			f = new File(path);
		}
		if(!f.exists()) {
			throw new RCPException("Local", path, RCPException.ERROR_FILE_NOT_FOUND);
		}

		if(protocol.getDirection() != CmdProtocol.DIRECTION_CMD) {
			throw new IllegalArgumentException("Bad direction for Local command (list), must be CmdProtocol.DIRECTION_CMD");
		}
				
		return new RemoteFile(f);
	}

	
	public static void main(String[] args) {
	}
	
	/**
	 * Returns current OS's file system type, <code>0</code> for UNIX, <code>1</code> otherwise.
	 * @return OS's file system type
	 */
	private static int getFileSystemType() {
		boolean unixLikeOS = true;
		// Lower-cases the OS name; a name starting with "win" gives 1 and all others give 0.
		String os = System.getProperty("os.name").toLowerCase();
		if (os != null && os.startsWith("win")) {
			unixLikeOS = false;
		} else {
			unixLikeOS = true;
		}
		return unixLikeOS ? RemoteFile.FS_POSIX : RemoteFile.FS_NTFS;
	}
}
