package ch.dunes.io;

/**
 * Contains bunch of file system constants.
 */
public interface IOConstants {

    /**
     * The POSIX-file-system 
     */
    public static final int FS_POSIX = 0;

    /**
     * The NTFS filesystem
     */
    public static final int FS_NTFS = 1;

}
