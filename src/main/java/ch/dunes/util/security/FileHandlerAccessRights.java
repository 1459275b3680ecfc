package ch.dunes.util.security;

import ch.dunes.io.ByteArrayHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds an ordered list of rules that add or remove access rights on directories.
 * 
 * <h3>File Format</h3>
 * 
 * <p>Line format is like :
 * <verb>char rights	path</verb>
 * - First character is + for add , - for remove.
 * - Followed by the rights (any of r, w, x)
 * - Followed by a space or tab
 * - Then a string representing the prefix to add or to remove.
 * - Lines starting with # are ignored.
 * 
 *   <p>Example :
 *   <p><verbatim>
 *   +rw /home/dev  <-- allow user to read/write in /home/dev directory and sub directory
 *   -w /home/dev/readonly-dir <-- disallow user to write into /home/dev/readonly-dir 
 *   -r /home/dev/h-only/ <-- not allow user to read from /home/dev/h-only and all sub directory
 *   </verbatim>
 *   
 *   
 * <h2>Algorithm to determine if a file can be accessed.</h2>
 * 
 * <p>The internal state is an ordered list of rule (DIRECTORY/PERMISSION)
 * 
 * <p>For each operation to check (inputs are directory to check and permission to query)
 * 
 *   <p>- Iterate through the list of rules (in their definition order)
 *   <p>- If the DIRECTORY is in the list of DIRECTORY :
 *     <p>- If mode is withdraw right then check if the right to query is removed.
 *     <p>- If mode is add right then check if the right to query is effective.
 *     <p>- Finally return result of this check, and continue to next rule
 *   <p>- At end of the iteration, the condition is returned.  
 */
public class FileHandlerAccessRights
{

    private static final Logger log = LoggerFactory.getLogger(FileHandlerAccessRights.class);

    private static final boolean DEFAULT_RIGHTS = false;

    public static enum Rights
    {
        read('r'),
        write('w'), 
        execute('x');
        char charValue;
        Rights(char v)
        {
            this.charValue = v;
        }
    }

    public static enum Mode
    {
        add, remove;
    }

    private final ArrayList<AccessRightItem> items = new ArrayList<AccessRightItem>();

    public FileHandlerAccessRights()
    {

    }

    private boolean loaded = false;

    /**
     * Closes the file stream even when parsing fails; a parse error leaves the previous rules
     * already cleared.
     */
    public void initWithFile(File f)throws IOException
    {
        final FileInputStream in = new FileInputStream(f);
        try
        {
            initWithInputStream(in);
        }
        finally
        {
            in.close();
        }       
    }
    
    public void initWithInputStream(InputStream input)throws IOException
    {
        if(input==null){ throw new NullPointerException("input stream cannot be null");}
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Reads the whole stream into memory before parsing; the stream is not closed here, so the
        // caller owns it.
        ByteArrayHelper.fillOutputStream(input, out, 128);
        
        // Decodes with the platform default charset, so non-ASCII paths depend on the JVM's
        // default encoding.
        final String content = new String(out.toByteArray());
        initWithStringContent(content);
    }

    public void initWithStringContent(final String content)throws IOException
    {
        if(content==null){ throw new NullPointerException("Content cannot be null");}
        // Splits on either CR or LF, so a CRLF file yields empty lines between rules; those are
        // skipped below but still advance the line counter, making reported line numbers roughly
        // double for CRLF input.
        final String[] patterns = content.split("\n|\r");
        
        // Clearing and refilling happen under the list lock, which hasRights and isManagingFile
        // also take, so a check never sees a reload half done.
        synchronized(items)
        {
            items.clear();
            int linenumber = 1;
            for(String string : patterns)
            {
                string = string.trim();
                if(string.length()>0)
                {
                    parseNewLine(linenumber, string);
                }
                linenumber++;
            }
            // Ensure that temporary directory is always accessible.
            final AccessRightItem item = new AccessRightItem(Mode.add, new File(System.getProperty("java.io.tmpdir")), "rxw");
            items.add(item);
            loaded = true;
        }       
    }

    private void parseNewLine(int linenumber, String line) throws IOException
    {
        if(line.startsWith("#") || line.isEmpty())
        {
            return;
        }
        // The first space is preferred over a tab even if a tab comes earlier; a path containing
        // spaces still works because everything after that separator is the path.
        int i  = line.indexOf(' ');
        if(i==-1)
        {
            i  = line.indexOf('\t');
            if(i==-1)
            {
                throw new IOException("Missing ' ' or '<tab>' at line :"+linenumber);
            }
        }
        final char type = line.charAt(0);
        Mode mode = null;
        if(type=='+')
        {
            mode = Mode.add;
        }
        else if(type=='-')
        {
            mode = Mode.remove;
        } 
        else
        {
            throw new IOException("First character must be either a + or - at at line : "+linenumber);
        }
        // An empty rights string such as "+ /x" passes the pattern; such a rule then answers false
        // for every right, in both modes.
        final String value = line.substring(1, i);
        // Up to three characters in any order and repetition, so "rr" is accepted.
        if(!value.matches("^[rwx]{0,3}$"))
        {
            throw new IOException("Badly formatted access rights : "+value+" at line "+linenumber+" must match : '^[rwx]{0,3}$'");
        }
        final String path = line.substring(i+1);
        final AccessRightItem item = new AccessRightItem(mode, new File(path), value);
        items.add(item);
    }

    /**
     * Later matching rules override earlier ones; with no match the answer is false. Example: with
     * "+rw /home/dev" then "-w /home/dev/ro", a write to /home/dev/ro/a gives false, a read gives
     * true.
     */
    public boolean hasRights(File f, Rights right)
    {
        boolean result=DEFAULT_RIGHTS;
        synchronized(items)
        {
            for(AccessRightItem ari : items)
            {
                if(ari.isFileInBase(f))
                {
                    result = ari.hasRight(right);
                }
            }
        }
        return result;
    }

    /**
     * 
     * @param f file to check
     * @param right right to assert
     * @throws IOException if permission denied
     */
    public void assertRights(File f, Rights right)throws IOException
    {
        if(!hasRights(f, right))
        {
            throw new IOException("Permission denied on file '"+f.getAbsolutePath()+"' , right "+right+" not allowed");
        }
    }

    /**
     * True when any rule covers the file, whatever it grants; the tmpdir rule makes this true for
     * the temporary directory after loading.
     */
    public boolean isManagingFile(File f)
    {
        synchronized(items)
        {
            for(AccessRightItem ari : items)
            {
                if(ari.isFileInBase(f))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 
     * @return <code>true</code> if this object has been initialized i.e. if
     * inited with file or content.
     */
    public boolean isLoaded()
    {
        return this.loaded;
    }
    
    public void invalidate()
    {
        synchronized(this.items)
        {
            loaded = false;
            items.clear();
        }
    }

    private static class AccessRightItem
    {

        /**
         * Marks Windows UNC paths, which start with two backslashes.
         */
        private final static String UNC_PREFIX = "\\\\";

        public  File root;
        public  String accessRights;
        public  Mode mode;

        public AccessRightItem(Mode m , File base, String access) throws IOException
        {
            if(base == null)
            {
                throw new NullPointerException("Root cannot be null");
            }
            if(m==null)
            {
                throw new NullPointerException("Mode cannot be null");
            }
            this.mode = m;
            // The root is resolved once here, so symbolic links are followed at load time and
            // later link changes are not seen.
            this.root = getAbsoluteOrCanonicalFile(base);
            this.accessRights = access;     
        }

        // UNC paths are kept absolute instead of being made canonical.
        private File getAbsoluteOrCanonicalFile(File file) throws IOException
        {
            File result;
            if (file.getAbsolutePath().startsWith("\\\\")) {
                result = file.getAbsoluteFile();
            } else {
                result = file.getCanonicalFile();
            } 

            return result;
        }

        public boolean hasRight(Rights value)
        {     
            // An empty rights string denies even in remove mode, so "-" alone does not grant
            // everything else.
            if(accessRights==null || accessRights.length()==0)
            {
                return false;
            }
            final boolean result = accessRights.indexOf(value.charValue)!=-1;
            if(mode==Mode.add)
            {
                return result;
            }
            else if(mode == Mode.remove)
            {
                // A remove rule grants every right it does not name; "-w /d" therefore allows read
                // and execute under /d.
                return !result;
            }
            // Should never happen
            throw new IllegalStateException("Mode '"+mode+"' not handled");
        }

        /**
         * 
         * @param file
         * @return <code>true</code> if the file is the directory managed by this object (root) or is somewhere inside it.
         */
        public boolean isFileInBase(final File file)
        {
            try
            {
                final File canonical = getAbsoluteOrCanonicalFile(file);
                if(canonical.equals(root))
                {
                    return true;
                }
                File parent = canonical.getParentFile();
                while (parent!=null)
                {
                    if(getAbsoluteOrCanonicalFile(parent).equals(root))
                    {
                        return true;
                    }
                    parent = parent.getParentFile();
                }

                return false;
            }
            catch(IOException e)
            {
                log.error("cannot check " + file, e);
                return false;
            }

        }

    }
}
