package ch.dunes.io.remote;

import ch.dunes.io.ByteArrayEncoding;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.IOConstants;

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
 * RemoteFile instances represents a file on a remote (or local filesystem),
 * such as a Java File instances.<BR>
 * It allows to consult the directory tree of the remote host filesystem.
 */
public class RemoteFile implements Externalizable, IOConstants, Comparable,
        ByteArrayEncoding
{
    /** Needed by the java serialization mechanism. */
    public static final long serialVersionUID = 2;

    /**
     * Absolute path to the file.
     * 
     */
    private String fullPath = null;

    /**
     * Size of the file in bytes.
     * 
     */
    private long length = 0;

    /**
     * Flag indicating if the RemoteFile instance represents a directory.
     * 
     */
    private boolean isDir = false;

    /**
     * Access rights bit mask for the file against the host filesystem. Bits
     * 0x0F0 give the writing right and bits 0xF00 the reading right (see
     * canWrite() and canRead()).
     */
    private int accessRights = 0;

    /**
     * The type of the remote filesyste.
     * 
     */
    private int fsType = FS_POSIX;

    /**
     * The name of the host owning the file represented by the current instance.
     */
    private String host = null;

    /** Separator for directory name under unix style. */
    public static final String SEPARATOR = "/";

    /** Separator for directory name under unix style. */
    public static final char SEPARATOR_CHAR = '/';

    private static final String UNAUTHORIZED_STRING = "[;\"'*?<>|]";

    /**
     * Create an empty instance, used by deserialization.
     */
    public RemoteFile()
    {
    }

    /**
     * Initialize the instance from a java File, the instance will be created
     * for the local host.
     * 
     * 
     * @param f
     *            The File to use as reference for creating the instance.
     */
    public RemoteFile(File f)
    {
        this(f, null);
    }

    /**
     * Initialize the instance from a java File. The instance will represent a
     * file on the host host the string represented by the hostowner parameter.
     * 
     * 
     * @param f
     *            The File to use as reference for creating the instance.
     * @param hostowner
     *            The name of the host owning the file represented by the
     *            instance.
     */
    public RemoteFile(File f, String hostowner)
    {
        this.isDir = f.isDirectory();
        this.length = f.length();
        this.host = hostowner;

        if (host == null)
        {
            try
            {
                this.host = InetAddress.getLocalHost().getCanonicalHostName();
            }
            catch (Exception e)
            {
                this.host = "localhost";
            }
        }

        // The base value already has no bits in 0x0F0 or 0xF00. OR-ing 0xFF0F sets 0xF00
        // (canRead), and 0xF0FF sets 0x0F0 (canWrite).
        this.accessRights = 0xF00F;
        if (f.canRead())
            this.accessRights |= 0xFF0F;
        if (f.canWrite())
            this.accessRights |= 0xF0FF;

        this.fsType = getLocalFileSystemType();

        String realPath = f.getAbsolutePath();
        // Backslashes become '/' so paths share the SEPARATOR used by getName, getParent and
        // pathByAppending.
        if (realPath.indexOf("\\") != -1)
            realPath = realPath.replace('\\', '/');

        this.fullPath = realPath;
    }

    /**
     * Initialize the instance from the host hosting the file and the full
     * filepath.
     * 
     * 
     * @param host
     *            The name of the host hosting the file represented by the
     *            instance.
     * @param fullPath
     *            The absolute path to the file.
     */
    public RemoteFile(String host, String fullPath)
    {
        this(host, false, fullPath, 0, 0, FS_POSIX);
    }

    /**
     * Initialize the instance from the host hosting the file and the full
     * filepath.
     * 
     * 
     * @param host
     *            The name of the host hosting the file represented by the
     *            instance.
     * @param isDir
     *            If true, the instance represent a directory.
     * @param fullPath
     *            The absolute path to the file.
     * @param length
     *            The size of the file in bytes.
     * @param accessRights
     *            The access for the file on the remote filesystem.
     * @param fsType
     *            The type of the remote filesystem.
     */
    public RemoteFile(String host, boolean isDir, String fullPath, long length,
            int accessRights, int fsType)
    {
        this.isDir = isDir;
        this.length = length;
        this.host = host;
        this.accessRights = accessRights;
        this.fsType = fsType;

        // A path holding any of these characters is rejected, for example ";" and "a;b".
        if (Pattern.compile(UNAUTHORIZED_STRING).matcher(fullPath).find())
        {
            throw new IllegalArgumentException(
                    "Path cannot contains [;\"'*?<>|]");
        }

        String realPath = fullPath;
        if (realPath.indexOf("\\") != -1)
            realPath = realPath.replace('\\', '/');

        this.fullPath = realPath;
    }

    /**
     * Initialize the instance from the host hosting the file and the full
     * filepath and generate a FileNotFoundException if the file is not found.
     * 
     * 
     * @param host
     *            The name of the host hosting the file represented by the
     *            instance.
     * @param file
     *            The file to describe.
     * @param accessRights
     *            The access for the file on the remote filesystem.
     * @param fsType
     *            The type of the remote filesystem.
     * @throws FileNotFoundException
     *             if the file does not exist.
     */
    public RemoteFile(String host, File file, int accessRights, int fsType)
            throws FileNotFoundException
    {
        if (!file.exists()) { throw new FileNotFoundException(file.getPath()); }

        this.isDir = file.isDirectory();
        this.length = file.length();
        this.host = host;
        this.accessRights = accessRights;
        this.fsType = fsType;

        String realPath = file.getAbsolutePath();
        if (realPath.indexOf("\\") != -1)
            realPath = realPath.replace('\\', '/');

        this.fullPath = realPath;
    }

    /**
     * Initialize the instance by parsing an unix-like listing of file. Retrieve
     * the name, the directory flag and the length when possible.
     * 
     * 
     * @param host
     *            Name of the host to which the file is attached.
     * @param rootPath
     *            To be set as file's parent directory.
     * @param lsCmdLine
     *            A line of text.
     */
    public RemoteFile(String host, String rootPath, String lsCmdLine)
    {
        this.host = host;

        //
        // Parse all the info or the file
        //

        Properties parse = parseListCommandLine(lsCmdLine);

        // Access rights and fsType stay 0 here, so canRead and canWrite report false for listed
        // entries.
        this.isDir = parse.getProperty("isDirectory") != null;

        String name = parse.getProperty("name");

        this.fullPath = appendFullPath(rootPath, name);

        try
        {
            // Length stays 0 when the size column is missing or not numeric.
            length = Long.parseLong(parse.getProperty("size"));
        }
        catch (RuntimeException ex)
        {
        }
    }

    /**
     * Get properties from a typical unix-style directory line.
     * 
     */
    public Properties parseListCommandLine(String line)
            throws IllegalArgumentException
    {
        Properties result = new Properties();

        // Only lines starting with 'd' or '-' are accepted; symlinks, "total" headers and empty
        // lines throw (an empty line as StringIndexOutOfBoundsException).
        if (line.charAt(0) == 'd' || line.charAt(0) == '-')
        { //we have a dir or a file

            int pos = 0;
            // Columns are counted by space-separated tokens; the name is the rest of the line
            // from token 8, so a name containing spaces is kept whole.
            StringTokenizer tokenizer = new StringTokenizer(line, " ");
            String token;
            while (tokenizer.hasMoreTokens())
            {
                token = tokenizer.nextToken();
                switch (pos)
                {
                case 0: //attribute
                    parseAttributs(result, token);
                    break;

                case 2: //owner
                    result.setProperty("user", token);
                    break;

                case 3: //group
                    result.setProperty("group", token);
                    break;

                case 4: //size
                    result.setProperty("size", token);
                    break;

                case 8: //name
                    if (tokenizer.hasMoreTokens())
                        token = token + tokenizer.nextToken("");
                    result.setProperty("name", token);
                    break;

                default:
                    break;
                }
                pos += 1;
            }
        }
        else
        {
            throw new IllegalArgumentException("Bad line");
        }

        return result;
    }

    private void parseAttributs(Properties result, String attr)
    {
        result.setProperty("attributs", attr);

        // Needs at least type, read and write characters, e.g. "drw".
        if (attr.length() < 3) return;

        if (attr.charAt(0) == 'd')
            result.setProperty("isDirectory", "true");
        if (attr.charAt(1) == 'r')
            result.setProperty("canRead", "true");
        if (attr.charAt(2) == 'w')
            result.setProperty("canWrite", "true");
    }

    /**
     * Build a clean path from the prefix name and the child name.
     * 
     * @param path
     *            Root path.
     * @param child
     *            Filename to append.
     * @return new path
     */
    private String appendFullPath(String path, String child)
    {
        // child is dereferenced before the null check below, so a null name throws
        // NullPointerException.
        String basePath = path.replace('\\', '/');
        String childName = child.replace('\\', '/');
        if (childName == null) childName = "";

        if (childName.equals(".")) return basePath;

        // An empty basePath throws here.
        if (basePath.charAt(basePath.length() - 1) == '/')
            basePath = basePath.substring(0, basePath.length() - 1);

        //if got .., cut the last path component
        if (childName.equals(".."))
        {
            int in = basePath.lastIndexOf('/');
            if (in != -1)
            {
                return basePath.substring(0, in);
            }
            return "";
        }

        if (childName.charAt(0) == '/')
            childName = childName.substring(1, childName.length());

        int in = basePath.lastIndexOf('/');
        // Treats basePath as already ending with the child when the name is its last component,
        // e.g. base "/a/readme.txt" and child "readme.txt" returns base unchanged.
        if (in != -1 && basePath.substring(in + 1).equals(childName))
        {
            //the base path already has the child name ... we suppose
            //to have an absolute path of the current file ...
            return basePath;
        }

        return basePath + '/' + childName;
    }

    /**
     * Return the absolute path of the file.
     */
    public String getFullPath()
    {
        return this.fullPath;
    }

    /**
     * Return true if the object represent a directory (it possess files).
     */
    public boolean isDirectory()
    {
        return this.isDir;
    }

    /**
     * Return true if the object represents a file.
     */
    public boolean isFile()
    {
        return !isDir;
    }

    /**
     * Return the access rights for the file (see the accessRights instance
     * attribute for details).
     */
    public int getAccessRights()
    {
        return this.accessRights;
    }

    /**
     * Return the type of the filesystem on which the file is stored.
     */
    public int getFileSystemType()
    {
        return this.fsType;
    }

    /**
     * Return the name of the host owning the file.
     */
    public String getHost()
    {
        return this.host;
    }

    /**
     * Return the size of the file in bytes, 0 if the size is unknown.
     */
    public long length()
    {
        return this.length;
    }

    /**
     * Return the name of the file (without the path to the file).
     */
    public String getName()
    {
        int i = fullPath.lastIndexOf(SEPARATOR);
        if (i != -1)
        {
            return fullPath.substring(i + 1, fullPath.length());
        }

        return fullPath;
    }

    /**
     * Return the path of the parent directory, or an empty string if there is
     * none.
     */
    public String getParent()
    {
        int i = fullPath.lastIndexOf(SEPARATOR);
        if (i != -1)
        {
            return fullPath.substring(0, i);
        }

        return "";
    }

    /**
     * Create a new path by adding the toAppend component to the path
     * represented by the instance (this.fullPath), respecting the '/'
     * separator. This operation does not change the instance values.
     * 
     * @param toAppend
     *            The path component to append.
     */
    public String pathByAppending(String toAppend)
    {
        String current = this.getFullPath();
        String rest = toAppend;

        if (rest == null) rest = "";

        // An empty fullPath throws StringIndexOutOfBoundsException here.
        if (current.charAt(current.length() - 1) == '/')
            current = current.substring(0, current.length() - 1);
        if (rest.length() > 0 && rest.charAt(0) == '/')
            rest = rest.substring(1, rest.length());

        return current + "/" + rest;
    }

    /**
     * Tests whether the current instance represents the same file as the
     * argument <code>true</code> if the instances are the same file,
     * <code>false</code> otherwise.
     * 
     * @param obj
     *            The object to compare with this.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) { return false; }
        if (!(obj instanceof RemoteFile)) { return false; }

        // Equality follows compareTo, so it depends only on host and path, not on size or flags,
        // as hashCode does.
        return compareTo(obj) == 0;
    }

    /**
     * Hash code over the host and the full path, the fields equals compares.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(host, fullPath);
    }

    /**
     * Compare the host and then the full (remote) path of the instances to
     * sort instances following their (remote absolute path).
     * 
     * @param obj
     *            The object to compare with this.
     */
    @Override
    public int compareTo(Object obj)
    {
        if (obj == null) { return -1; }
        if (!(obj instanceof RemoteFile)) { return -1; }

        RemoteFile other = (RemoteFile) obj;

        // A null host throws NullPointerException.
        int ret = getHost().compareTo(other.getHost());
        if (ret == 0) ret = getFullPath().compareTo(other.getFullPath());

        return ret;
    }

    /**
     * Writes the current instance to the specified output stream.
     * 
     * 
     * @param out
     *            The output stream to save the current instance in.
     * @throws IOException
     *             if the instance cannot be saved.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Field order must match readExternal exactly.
        out.writeObject(fullPath);
        out.writeObject(host);
        out.writeLong(length);
        out.writeBoolean(isDir);
        out.writeInt(accessRights);
        out.writeInt(fsType);
    }

    /**
     * Initialize the instance from the specified input stream.
     * 
     * 
     * @param in
     *            The input stream to read the instance from.
     * @throws IOException
     *             if an error occurs while reading the instance.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException
    {
        fullPath = (String) in.readObject();
        host = (String) in.readObject();
        length = in.readLong();
        isDir = in.readBoolean();
        accessRights = in.readInt();
        fsType = in.readInt();
    }

    /**
     * Return the filesystem type used by the host machine: 0 for unix-like
     * systems, 1 for Windows.
     */
    private static int getLocalFileSystemType()
    {
        String os;
        boolean unixLikeOS = true;

        // getProperty returning null would throw before the null check below.
        os = System.getProperty("os.name").toLowerCase();

        if (os != null && os.startsWith("win"))
            unixLikeOS = false;
        else
            unixLikeOS = true;

        return (unixLikeOS) ? FS_POSIX : FS_NTFS;
    }

    /**
     * Returns the path of the host and the absolute path of the file
     * represented.
     */
    @Override
    public String toString()
    {
        if (isDirectory()) { return "directory://"
                + this.host + ":" + this.getFullPath(); }

        return "file://" + this.host + ":" + this.getFullPath()
                + " -- " + this.length() + " bytes";
    }

    /**
     * Return the number of bytes needed to encode the current instance.
     */
    @Override
    public int getEncodedByteSize()
    {
        // Null fields are replaced with "" so the size matches what writeByte encodes.
        if (this.host == null) this.host = "";
        if (this.fullPath == null) this.fullPath = "";

        // Each string costs its length plus 4; e.g. path "/tmp" and host "h" give 4+4+1+4+8+4+4+4
        // = 33. This counts chars, so it matches only if the string encoding uses one byte per
        // char.
        return this.fullPath.length() + 4 + //fullPath length
                this.host.length() + 4 + //host length
                8 + //8 for a long
                4 + //4 for a int
                4 + 4; //4 for a int
    }

    /**
     * Read the specified instance data from the specified source byte array.
     * 
     * @param source
     *            The byte array containing encoded instance field values.
     * @param sourcePosition
     *            Position in the source byte array.
     */
    @Override
    public int readByte(byte[] source, int sourcePosition)
    {
        // Order must match writeByte: path, host, length, fsType, accessRights, then isDir as an
        // int (1 means directory).
        Class[] clazz = new Class[6];
        clazz[0] = String.class; //fullPath
        clazz[1] = String.class; //host;
        clazz[2] = Long.class; //length;
        clazz[3] = Integer.class; //fsType
        clazz[4] = Integer.class; //accessRights
        clazz[5] = Integer.class; //isDir

        ByteArrayHelper.ListInfo info = ByteArrayHelper.read(
                source, sourcePosition, clazz);

        this.fullPath = (String) info.list.get(0);
        this.host = (String) info.list.get(1);
        this.length = ((Long) info.list.get(2)).longValue();
        this.fsType = ((Integer) info.list.get(3)).intValue();
        this.accessRights = ((Integer) info.list.get(4)).intValue();
        this.isDir = ((Integer) info.list.get(5)).intValue() == 1;

        // Returns the position just after this instance, so callers can chain reads.
        return sourcePosition + info.length;
    }

    /**
     * Write the specified instance data as bytes data to the specified target
     * byte array.
     * 
     * @param target
     *            The byte array to write encoded instance field values into.
     * @param targetStartPosition
     *            Position in the target byte array.
     */
    @Override
    public int writeByte(byte[] target, int targetStartPosition)
    {
        if (this.host == null) this.host = "";
        if (this.fullPath == null) this.fullPath = "";

        Vector toEncode = new Vector(6);

        toEncode.add(this.fullPath);
        toEncode.add(this.host);
        toEncode.add(new Long(this.length));
        toEncode.add(new Integer(this.fsType));
        toEncode.add(new Integer(this.accessRights));
        // isDir is encoded as int 1 or 0, matching readByte.
        toEncode.add(new Integer(this.isDir ? 1 : 0));

        return ByteArrayHelper
                .write(
                        target, targetStartPosition, toEncode);
    }

    public boolean canWrite()
    {
        // Checks only bits 0x0F0; any bit set there grants write.
        return (accessRights & 0x000000F0) > 0;
    }

    public boolean canRead()
    {
        // Checks only bits 0xF00; any bit set there grants read.
        return (accessRights & 0x00000F00) > 0;
    }
}
