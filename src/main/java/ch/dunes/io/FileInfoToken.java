/*
 * Mutable holder of one file's source location, size, position and access rights.
 */
package ch.dunes.io;

public class FileInfoToken {
    public String sourceHost = null;
    public String sourcePath = null;
    public String fileName = null;
    public long size = 0;
    public long position = 0;
    public int accessRights = 0;
}
