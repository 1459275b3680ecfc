/*
 * Static path helpers working on strings: the folder part of a path, folder creation, and joining
 * two parts with a single slash.
 */
package ch.dunes.io;

import java.io.File;
import java.io.IOException;

public class FileHelper {

    /**
     * Private, so the class is used only through its static methods.
     */
    private FileHelper() {
    }

    /**
     * Returns the folder part of a file path, or null when the path names no folder.
     */
    public static String getDirectory(String fileName) {
        // For example, "logs/app.txt" gives "logs", and "app.txt" gives null.
        return new File(fileName).getParent();
    }

    /**
     * Creates the folder and any missing parent; a null folder is left alone.
     */
    public static void createDirectoryStructure(String directory) throws IOException {
        if (directory == null) {
            return;
        }
        File dir = new File(directory);
        // A folder that already exists is accepted. mkdirs also returns false when the path exists
        // as a plain file, which ends in the exception.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory '" + directory + "'");
        }
    }

    /**
     * Joins two parts of a '/' separated path with exactly one '/' between them.
     */
    public static String appendToPath(String base, String path) {
        // Only one slash is removed on each side, so "a//" and "/b" give "a//b".
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return base + "/" + path;
    }
}
