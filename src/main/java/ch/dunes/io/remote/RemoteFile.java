package ch.dunes.io.remote;

import ch.dunes.io.ByteArrayEncoding;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.log.IgnoredException;

import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Provides a remote file abstraction.
 *
 */
public class RemoteFile implements Externalizable, Comparable, ByteArrayEncoding
{	
	public static final long serialVersionUID = 2L;
	
	/**
	 * Posix file system type.
	 */
	public static final int FS_POSIX = 0;
	
	/**
	 * Windows NTFS filesystem type.
	 */
	public static final int FS_NTFS = 1;
	
	
	
	private String fullPath = null; //Full path
	private long length = 0; //Size of file
	private boolean isDir = false; //Indicated if this entity is a diretory
	private int accessRights = 0; //Posix access rigths (Bits field)
	private int fsType = FS_POSIX; //Filesystem type
	private String host = null; //Host name where lives this file.
	
	/**
	 * Path separator.
	 */
	public final static String SEPARATOR = "/";
	
	/**
	 * Path separator.
	 */
	public final static char SEPARATOR_CHAR = '/';
	
	/**
	 * Empty constructor for externalizable
	 */
	public RemoteFile()
	{
		//Needed by Externalizable
	}
	
	/**
	 * Creates a remote file object from a local java file object.
	 * @param f A local file.
	 */
	public RemoteFile(File f)
	{
		this(f, null);
	}
	
	/**
	 * Creates a remote file object from a local java file object.
	 * @param f A local file.
	 * @param hostowner hostname of the file represented by created object. The hostname must refer to the host onto which the
	 *  	 passed file exists. If this parameter is null then the local host is used.
	 */
	public RemoteFile(File f, String hostowner)
	{
		this.isDir = f.isDirectory();
		this.length = f.length();
		this.host = hostowner;
		if (this.host == null)
		{
			try
			{
				// Falls back to "localhost" if the lookup throws, so host is never null after this
				// constructor.
				this.host = InetAddress.getLocalHost().getCanonicalHostName(); //Default to the local host is not specified
			} catch (Exception ex)
			{
				this.host = "localhost";
			}
		}
		
		// Rights start at 0xf00f, so canRead() and canWrite() are both false until a check below
		// sets them. The read mask 0xff0f adds bits 0x0f00 and the write mask 0xf0ff adds bits
		// 0x00f0.
		accessRights = 0xf00f;
		if (f.canRead())
			accessRights = accessRights | 0xff0f; //Grant read access
		if (f.canWrite())
			accessRights = accessRights | 0xf0ff; //Grant write access
		// The filesystem type comes from the JVM's os.name, not from the file, so it only holds
		// when the file lives on this machine.
		this.fsType = getLocalFileSystemType();
		String realPath = f.getAbsolutePath();
		// Backslashes become '/' so that getName(), getParent() and compareTo() treat Windows and
		// POSIX paths alike.
		if (realPath.indexOf("\\") != -1)
			realPath = realPath.replace('\\', '/');
		fullPath = realPath;
	}

	/**
	 * Creates a remote file with non-directory attributes, no length and no access rights.
	 * @param host The hostname of the represented file.
	 * @param fullPath Remote file full path.
	 */
	public RemoteFile( String host, String fullPath)
	{
		this(host, false, fullPath, 0, 0, RemoteFile.FS_POSIX);
	}
	
	/**
	 * Creates a file object not existing in reality, usefull for bath copy and so on.
	 * @param host The hostname of the represented file.
	 * @param isDir indicates if this path corresponds to a directory or not.
	 * @param fullPath Remote file full path.
	 * @param length amount of data contained in the represented file.
	 * @param accessRights file access rights expressed in POSIX way.
	 * @param fsType filesystem type of the repesented file.
	 */
	public RemoteFile(String host, boolean isDir, String fullPath, long length, int accessRights, int fsType)
	{
		this.isDir = isDir;
		this.length = length;
		this.host = host;
		this.accessRights = accessRights;
		this.fsType = fsType;
		// A path holding any of these characters is rejected, for example ";" and "a;b".
		if (Pattern.compile(UNAUTHORIZED_STRING).matcher(fullPath).find())
			throw new IllegalArgumentException("Path cannot contains [;\"'*?<>|]");
		String realPath = fullPath;
		if (realPath.indexOf("\\") != -1)
			realPath = realPath.replace('\\', '/');
		this.fullPath = realPath;
	}
	
	/**
	 * Creates a remote path object from a local java file object and associated for this host.
	 * @param host The hostname of the represented file.
	 * @param file A local file.
	 * @param accessRights file access rights expressed in POSIX way.
	 * @param fsType filesystem type of the repesented file.
	 * @throws FileNotFoundException if file does not exists.
	 */
	public RemoteFile(String host, File file, int accessRights, int fsType) throws FileNotFoundException
	{
		if (!file.exists())
			throw new FileNotFoundException(file.getPath());
		this.isDir = file.isDirectory();
		this.length = file.length();
		this.host = host;
		this.accessRights = accessRights;
		this.fsType = fsType;
		String realPath = file.getAbsolutePath();
		if (realPath.indexOf("\\") != -1)
			realPath = realPath.replace('\\', '/');
		fullPath = realPath;
		
	}
	
	/**
	 * Creates a file based on a command line from Unix alike 'ls' command.
	 * @param host the host owner of this remote file.
	 * @param rootPath the path from which the command was issued.
	 * @param lsCmdLine line of alike list command.
	 * @throws IllegalArgumentException if bad format encountered.
	 */
	public RemoteFile(String host, String rootPath, String lsCmdLine) 
	{
		this.host = host;
		Properties parse = parseListCommandLine(lsCmdLine);
		// Only isDirectory, name and size are used. Access rights stay 0 and fsType stays
		// FS_POSIX, so canRead() and canWrite() return false.
		this.isDir = (parse.getProperty("isDirectory") != null); 
		String name = parse.getProperty("name");
		fullPath = appendFullPath(rootPath, name);
		
		try
		{
			// A missing or non-numeric size leaves length at 0 and only logs a warning.
			length = Long.parseLong(parse.getProperty("size"));
		} catch (RuntimeException e)
		{
			IgnoredException.ignore(e);
		}
	}
	
	/**
	 * Parse a list command (unixs like) line.
	 * @param line list command line.
	 * @return properties including all informations inside it. 
	 * @throws IllegalArgumentException if the line is not parseable.
	 */
	public Properties parseListCommandLine(String line) throws IllegalArgumentException
	{
		Properties result =  new Properties();
		
		//Test header
		if (line.charAt(0) != 'd' && line.charAt(0) != '-')
			throw new IllegalArgumentException("Bad line");
		
		int pos = 0;
		// Runs of spaces are collapsed, so columns are counted by token. For example, in
		// "-rw-r--r-- 1 bob staff 42 Jan 1 12:00 a.txt", token 4 is "42" and token 8 is "a.txt". The
		// name is the rest of the line from token 8, so a name containing spaces is kept whole.
		StringTokenizer tokenizer = new StringTokenizer(line, " ");
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			switch (pos)
			{
			case 0: //Parse attributes field
				parseAttributs(result, token);
				break;
			case 2: //User field
				result.setProperty("user", token);
				break;
			case 3: //Group field
				result.setProperty("group", token);
				break;
			case 4: //Size field
				result.setProperty("size", token);
				break;
			case 8:
				if (tokenizer.hasMoreTokens())
					token = token + tokenizer.nextToken("");
				result.setProperty("name", token);
				break;
			}
			pos++;
		}
		
		return result;
	}
	
	private void parseAttributs(Properties result, String attr)
	{
		result.setProperty("attributs", attr);
		// An attribute string shorter than 3 characters is recorded but gives no directory, read
		// or write flags.
		if (attr.length() < 3)
			return;
		if (attr.charAt(0) == 'd')
			result.setProperty("isDirectory", "true");
		if (attr.charAt(1) == 'r')
			result.setProperty("canRead", "true");
		if (attr.charAt(2) == 'w')
			result.setProperty("canWrite", "true");
	}
	
	private String appendFullPath(String path, String name)
	{
		path = path.replace('\\', '/');
		name = name.replace('\\', '/');
		
		// "." stays in rootPath, and ".." climbs one level; with no separator left, ".." returns
		// "".
		if (name.equals("."))
			return path;
		
		//Remove path last separator
		if (path.charAt(path.length()-1) == '/')
			path = path.substring(0, path.length()-1);
		
		if (name.equals(".."))
		{
			//Delete last path part
			int lastSep = path.lastIndexOf('/');
			if (lastSep != -1)
				return path.substring(0, lastSep);
			else
				return "";
		}
		
		//Remove name first separator
		if (name.charAt(0) == '/')
			name = name.substring(1, name.length());
		
		//Check for dupicate
		int lastSep = path.lastIndexOf('/');
		// If the name already is the last path segment, the path is returned unchanged. For
		// example, "/a/b" plus "b" gives "/a/b".
		if (lastSep != -1 && path.substring(lastSep + 1).equals(name))
			return path;
		
		return path + "/" + name;
	}
	
	/**
	 * Get full specification of the represented remote file.
	 * @return full path of remote file.
	 */
	public String getFullPath()
	{
		return fullPath;
	}
	
	/**
	 * Indicates if this entity is a directory or not.
	 * @return true it it's a folder, false otherwise.
	 */
	public boolean isDirectory()
	{
		return isDir;
	}
	
	/**
	 * Indicates if this entity is a file or not.
	 * @return true if it's a file, false otherwise.
	 */
	public boolean isFile()
	{
		return !isDir;
	}
	
	/**
	 * Gets the POSIX access rights.
	 * @return Access rights of this entity.
	 */
	public int getAccessRights()
	{
		return accessRights;
	}
	
	
	/**
	 * Gets the file system type.
	 * @return file system type (FS_POSIX or FS_NTFS).
	 */
	public int getFileSystemType()
	{
		return fsType;
	}
	
	/**
	 * Gets the hostname of the host owning this file.
	 * @return returns hostname.
	 */
	public String getHost()
	{
		return host;
	}
	
	/**
	 * Gets the length, in bytes, of represented remote file.
	 * @return length in bytes of this remote file.
	 */
	public long length()
	{
		return length;
	}
	
	/**
	 * returns the file name without path.
	 * @return file name without file path.
	 */
	public String getName()
	{
		int i = fullPath.lastIndexOf("/");
		if (i != -1)
			return fullPath.substring(i+1, fullPath.length());
		else
			return fullPath;
	}
	
	/**
	 * Returns the parent path (throw out the last path part).
	 * @return parent path.
	 */
	public String getParent()
	{
		int i = fullPath.lastIndexOf("/");
		if (i != -1)
			return fullPath.substring(0, i);
		else
			return "";
	}
	
	/**
	 * Append given path to associated full path.
	 * @param other the path to append to associated full path.
	 * @return concatenation of both path.
	 */
	public String pathByAppending(String other)
	{
		String path = getFullPath();
		String suffix = other;
		if (suffix == null)
			suffix = "";
		
		//Remove one separator.
		if (path.charAt(path.length()-1) == '/')
			path = path.substring(0, path.length()-1);
		//Remove one separator.
		if (suffix.length() > 0 && suffix.charAt(0) == '/')
			suffix = suffix.substring(1, suffix.length());
		
		return path + "/" + suffix;
	}
	
	/**
	 * Checks if the given object refers to the same host and full path.
	 * @see Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof RemoteFile))
			return false;
		// Equality uses host and path only, as hashCode does.
		return compareTo(obj) == 0;
		
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		return Objects.hash(host, fullPath);
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object obj)
	{
		if (obj == null || !(obj instanceof RemoteFile))
			return -1;
		
		RemoteFile other = (RemoteFile) obj;
		// Throws NullPointerException if either host or fullPath is null.
		int ret = getHost().compareTo(other.getHost());
		if (ret == 0)
			ret = getFullPath().compareTo(other.getFullPath());
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The field order must match readExternal exactly. Changing it breaks previously written
		// streams.
		out.writeObject(this.fullPath);
		out.writeObject(this.host);
		out.writeLong(length);
		out.writeBoolean(isDir);
		out.writeInt(accessRights);
		out.writeInt(fsType);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		this.fullPath = (String) in.readObject();
		this.host = (String) in.readObject();
		length = in.readLong();
		isDir = in.readBoolean();
		accessRights = in.readInt();
		fsType = in.readInt();
	}
	
	private static int getLocalFileSystemType()
	{
		boolean unixLikeOS = true; //Assume UNIX like OS
  
		// getProperty is dereferenced before the null check, so a missing os.name throws
		// NullPointerException.
		String os = System.getProperty("os.name").toLowerCase();
		if (os != null && os.startsWith("win"))
			unixLikeOS = false;
		
		return unixLikeOS ? FS_POSIX : FS_NTFS;
	}
	
	private static final String UNAUTHORIZED_STRING = "[;\"'*?<>|]";

/* (non-Javadoc)
 * @see java.lang.Object#toString()
 */
public String toString()
{
	if (isDirectory())
		return "directory://" + host + ":" + getFullPath();
	else
		return "file://" + host + ":" + getFullPath() + " -- " + length() + " bytes";
}

public int getEncodedByteSize()
{
	// This replaces null fields with "" as a side effect, as writeByte does.
	if (this.host == null)
		this.host = "";
	if (this.fullPath == null)
		this.fullPath = "";
	// The size counts one byte per char, so it assumes ByteArrayHelper writes each string in that
	// many bytes. For example, path "/a" and host "h" give 2+4 + 1+4 + 8 + 12 = 31.
	return this.fullPath.length() + ByteArrayHelper.STRING_OFFSET  +  //Size of full path + length
			this.host.length() + ByteArrayHelper.STRING_OFFSET +   //Size of host name + length
			ByteArrayHelper.LONG_BYTE_COUNT + //Size of length of file
			ByteArrayHelper.INT_BYTE_COUNT * 3; //Size of file system + access rights + isDir
}


public int readByte(byte[] source, int sourcePosition)
{
	// The types must be in the order used by writeByte: path, host, length, fsType, rights, isDir.
	// isDir is sent as an int, 1 for true.
	Class clazz[] = new Class[6];
	clazz[0] = String.class;
	clazz[1] = String.class;
	clazz[2] = Long.class;
	clazz[3] = Integer.class;
	clazz[4] = Integer.class;	
	clazz[5] = Integer.class;
	
	ByteArrayHelper.ListInfo info = ByteArrayHelper.read(source, sourcePosition, clazz);
	this.fullPath = (String) info.list.get(0);
	this.host= (String) info.list.get(1);
	this.length =  (Long) info.list.get(2);
	this.fsType =  (Integer) info.list.get(3);
	this.accessRights =  (Integer) info.list.get(4);
	this.isDir =  ((Integer) info.list.get(5)) == 1;
	
	
	// Returns the position just past the bytes consumed, so the next field can be read from there.
	return sourcePosition + info.length;
}

public int writeByte(byte[] target, int targetStartPosition)
{
	if (host == null)
		host = "";
	if (fullPath == null)
		fullPath = "";
	
	Vector toEncode = new Vector(6);
	toEncode.add(fullPath);
	toEncode.add(host);
	toEncode.add(Long.valueOf(length));
	
	toEncode.add(Integer.valueOf(fsType));
	toEncode.add(Integer.valueOf(accessRights));
	toEncode.add(Integer.valueOf(isDir ? 1 : 0)); //Binary field
	
	return ByteArrayHelper.write(target, targetStartPosition, toEncode);
}

/**
 * Check if the represented file can be written.
 * @return true if some permission allows, false otherwise.
 */
public boolean canWrite()
{
	// Tests only bits 0x00f0, the ones the File constructor sets for write access.
	return (accessRights & 0x00f0) > 0;
}

/**
 * Check if the represented file can be read.
 * @return true if some permission allows, false otherwise.
 */
public boolean canRead()
{
	// Tests only bits 0x0f00, the ones the File constructor sets for read access.
	return (accessRights & 0x0f00) > 0;
}

}
