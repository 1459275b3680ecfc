/*
 * Lazily loads and then hands out one process-wide FileHandlerAccessRights. Its rules come from
 * the file named by a system property; failing that, from a conf file under the server home
 * directory, created from a bundled template when missing; failing both, from a single deny-all
 * rule. The handler object itself is the lock, so loading and invalidateDefault never overlap.
 * After invalidateDefault the next call loads again.
 */
package ch.dunes.util.security;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class FileHandlerAccessRightsFactory
{
    private static final FileHandlerAccessRights defaultHandler = new FileHandlerAccessRights();

    public static FileHandlerAccessRights getDefaultFileHandlerAccessRights()
    {
        synchronized (defaultHandler)
        {
            // The loaded flag gates the work, so the rules are read once until invalidated.
            if (defaultHandler.isLoaded() == false)
            {
                try
                {
                    String path = System.getProperty("com.vmware.js.io-access-definition");
                    File fileToRead = null;
                    if (path != null)
                    {
                        //
                        // Use the file given by the property
                        //
                        File f = new File(path);
                        if (f.exists() == false)
                        {
                            Logger
                                    .getLogger(FileHandlerAccessRightsFactory.class)
                                    .error(
                                            "property 'com.vmware.js.io-access-definition' point to a non-existing file : "
                                                    + path);
                            // Before throwing, the handler is loaded with a deny-all rule (the
                            // temp directory rule still follows it), so later calls return it
                            // without error until invalidated.
                            defaultHandler.initWithStringContent("-rxw /");
                            throw new RuntimeException(
                                    "property 'com.vmware.js.io-access-definition' point to a non-existing file : "
                                            + path);
                        }
                        else
                        {
                            fileToRead = f;
                        }
                    }
                    else if (System.getProperty("jboss.server.home.dir") != null)
                    {
                        //
                        // Loading from {JBossHomeDir}/conf directory
                        //
                        String confPath = System.getProperty("jboss.server.home.dir")
                                + "/conf/js-io-rights.conf";
                        File defaultFile = new File(confPath);
                        // The template is copied only when the file is absent; an existing file is
                        // never overwritten.
                        if (defaultFile.exists() == false)
                        {
                            // Create the default file
                            createDefaultFile(confPath);
                        }
                        fileToRead = defaultFile;
                    }
                    // With neither property set, everything is denied except the temp directory.
                    if (fileToRead != null)
                    {
                        defaultHandler.initWithFile(fileToRead);
                        Logger.getLogger(FileHandlerAccessRightsFactory.class).info(
                                "Javascript IO Security configuraiton file : "
                                        + fileToRead.getAbsolutePath());
                    }
                    else
                    {
                        //
                        // No file provided, denying everything
                        //
                        defaultHandler.initWithStringContent("-rwx /");
                    }
                }
                catch (IOException e)
                {
                    Logger.getLogger(FileHandlerAccessRightsFactory.class).error(
                            "Cannot initialize Javascript File access rights", e);
                    // Any IOException, such as a syntax error in the rules file, reaches callers
                    // unchecked; loaded stays false, so the next call tries again.
                    throw new RuntimeException(
                            "Unable to initialize default FileHandlerAccessRights, reason : "
                                    + e.getMessage(), e);
                }
            }
        }
        return defaultHandler;
    }

    private static void createDefaultFile(String confPath) throws IOException
    {
        String defaultResourceName;
        String osName = System.getProperty("os.name");
        // An os.name starting with Windows picks the Windows template, and every other system gets
        // the default one.
        if (osName.startsWith("Windows"))
        {
            defaultResourceName = "js-io-rights-windows.conf";
        }
        else
        {
            defaultResourceName = "js-io-rights-default.conf";
        }
        File dest = new File(confPath).getCanonicalFile();
        // The name has no leading slash, so it resolves relative to this class's package.
        InputStream fis = FileHandlerAccessRightsFactory.class
                .getResourceAsStream(defaultResourceName);
        FileOutputStream fos = new FileOutputStream(dest);
        byte[] buf = new byte[1024];
        int i = 0;
        // Copies in 1024-byte chunks until end of stream.
        while ((i = fis.read(buf)) != -1)
        {
            fos.write(buf, 0, i);
        }
        fos.flush();
        fis.close();
        fos.close();
    }

    public static void invalidateDefault()
    {
        synchronized (defaultHandler)
        {
            defaultHandler.invalidate();
        }
    }

}
