/*
 * Hands out one shared FileHandlerAccessRights rule set and loads it lazily under a lock on that
 * instance. The rules come from the file named by the com.vmware.js.io-access-definition property;
 * failing that, from conf/js-io-rights.conf under server.home.dir, which is first copied from a
 * bundled resource if absent; failing both, from a single rule that withdraws all rights on the
 * root. invalidateDefault clears the rules so the next get reloads them.
 */
package ch.dunes.util.security;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This object is used to wrap a "File ACL" database allowing
 * to specify which paths can be accessed.
 * This can typically be use to limit access to a disk filesystem.
 */
public class FileHandlerAccessRightsFactory
{

    private static final Logger log = LoggerFactory.getLogger(FileHandlerAccessRightsFactory.class);

    /**
     * Shared instance, which is initialized from default location (${server.home.dir}/conf/js-io-rights.conf)
     * @return the default instance (synchronized internally)
     * @see FileHandlerAccessRights
     * @see #invalidateDefault()
     */
    public static FileHandlerAccessRights getDefaultFileHandlerAccessRights()
    {
        // Locking on the shared instance serialises loading with invalidateDefault, so only the
        // first caller that finds it unloaded parses the rules.
        synchronized(defaultHandler)
        {
            if(!defaultHandler.isLoaded())
            {
                try
                {
                    // Create the configuration file if missing.
                    final String path = System.getProperty("com.vmware.js.io-access-definition");
                    File fileToRead = null;
                    if(path!=null)
                    {
                        final File f = new File(path);
                        if(f.exists())
                        {
                            fileToRead = f;
                        }
                        else
                        {
                            log.error("property 'com.vmware.js.io-access-definition' point to a non-existing file : "+path);
                            // Loading a deny-all rule before throwing marks the handler as loaded,
                            // so this call fails but later calls return the deny-all rules (plus
                            // the temp-directory rule that initWithStringContent appends) instead
                            // of retrying.
                            defaultHandler.initWithStringContent("-rxw /"); // INITIALIZE THE HANDLER
                            throw new RuntimeException("property 'com.vmware.js.io-access-definition' point to a non-existing file : "+path);
                        }
                    }
                    else 
                    {
                        if(System.getProperty("server.home.dir") != null)
                        {
                            String confPath = System.getProperty("server.home.dir")+"/conf/js-io-rights.conf";
                            final File defaultFile = new File(confPath);
                            if(!defaultFile.exists())
                            {
                                // Only a missing file is replaced; an existing one is read as is.
                                createDefaultFile(confPath);
                            }
                            fileToRead = defaultFile;
                        }
                    }
                    if(fileToRead!=null)
                    {
                        defaultHandler.initWithFile(fileToRead);
                        log.info("Javascript IO Security configuraiton file : "+fileToRead.getAbsolutePath());
                    }
                    else
                    {
                        // With neither property set, every check outside java.io.tmpdir fails: for
                        // /etc/hosts and read, the root rule matches and withdraws 'r', and the
                        // appended temp rule does not match, so hasRights returns false.
                        defaultHandler.initWithStringContent("-rwx /");
                    }
                }
                catch(IOException e)
                {
                    log.error("Cannot initialize Javascript File access rights",e);
                    // A failed parse leaves loaded false, so the next call retries; the caller
                    // gets an unchecked exception carrying the cause.
                    throw new RuntimeException("Unable to initialize default FileHandlerAccessRights, reason : "+e.getMessage(),e);
                }

            }   
        }

        return defaultHandler;
    }

    private static void createDefaultFile(String confPath) throws IOException
    {

        String osName = System.getProperty("os.name");

        String defaultResourceName; 
        // The os.name prefix selects which bundled template becomes the default rule file.
        if (osName.startsWith("Windows"))
        {
            defaultResourceName = "js-io-rights-windows.conf";
        }
        else
        {
            defaultResourceName = "js-io-rights-default.conf";
        }
        File dest = new File(confPath).getCanonicalFile();

        // The resource name has no leading slash, so it is looked up in this class's package; the
        // destination's parent directory must already exist or FileOutputStream throws, which
        // surfaces through the wrapper in the caller.
        try (InputStream fis = FileHandlerAccessRightsFactory.class.getResourceAsStream(defaultResourceName);
             FileOutputStream fos = new FileOutputStream(dest);)
        {
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) != -1)
            {
                fos.write(buf, 0, i);
            }
            fos.flush();
        }
    }

    /**
     * Also the monitor for both public methods; it is never replaced, only reloaded or cleared.
     */
    private static final FileHandlerAccessRights defaultHandler = new FileHandlerAccessRights();

    /** 
     * Ensures that next calls to {@link FileHandlerAccessRightsFactory#getDefaultFileHandlerAccessRights()}
     * will force a reinit.
     * */
    public static void invalidateDefault()
    {
        // Clearing under the same lock keeps it from interleaving with a load in progress in
        // getDefaultFileHandlerAccessRights.
        synchronized(defaultHandler)
        {
            defaultHandler.invalidate();            
        }

    }

}
