/*
 * Keeps an ordered list of path rules and answers whether a file may be read, written or executed;
 * each rule is a root directory, an add or remove mode and a set of r, w, x letters. Rules come
 * from text lines such as +rw /data or -x /opt, fed through initWithFile, initWithInputStream or
 * initWithStringContent into parseNewLine. A rule granting rxw on the JVM temp directory is
 * appended after them. hasRights walks every rule, the last one whose root contains the file
 * decides, and with no match the answer is false; invalidate empties the list so it can be loaded
 * again.
 */
package ch.dunes.util.security;

import ch.dunes.io.ByteArrayHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class FileHandlerAccessRights
{
    /**
     * Answer when no rule's root contains the file, so unmatched paths are denied.
     */
    private static final boolean DEFAULT_RIGHTS = false;
    private final Vector<AccessRightItem> items = new Vector<AccessRightItem>();
    private boolean loaded = false;

    /**
     * hasRight looks for each constant's letter in a rule's access string.
     */
    public static enum Rights
    {
        /** Right for reading **/
        read('r'),
        /** Right for writing **/
        write('w'),
        /** Right for execution **/
        execute('x');

        char charValue;

        private Rights(char charValue)
        {
            this.charValue = charValue;
        }
    }

    public static enum Mode
    {
        /** the rights will be added for this target directory **/
        add,
        /** the rights will be removed for this target directory **/
        remove
    }

    public void initWithFile(File f) throws IOException
    {
        FileInputStream in = new FileInputStream(f);
        try
        {
            this.initWithInputStream(in);
        }
        finally
        {
            in.close();
        }
    }

    public void initWithInputStream(InputStream inStream) throws IOException
    {
        if (inStream == null)
        {
            throw new NullPointerException("input stream cannot be null");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayHelper.fillOutputStream(inStream, out, 128);
        // Bytes are decoded with the platform default charset, so non-ASCII paths depend on the
        // JVM's encoding.
        this.initWithStringContent(new String(out.toByteArray()));
    }

    public void initWithStringContent(String content) throws IOException
    {
        if (content == null)
        {
            throw new NullPointerException("Content cannot be null");
        }
        String patterns[] = content.split("\n|\r");
        synchronized (items)
        {
            int linenumber = 1;
            for (String string : patterns)
            {
                string = string.trim();
                string.replace("\n|\r", ""); // paranoia ...
                if (string.length() > 0)
                {
                    this.parseNewLine(linenumber, string);
                }
                linenumber++;
            }
            /*
             * Adding default read, write and execute access rights for the local temp directory
             */
            AccessRightItem item = new AccessRightItem(Mode.add, new File(
                    System.getProperty("java.io.tmpdir")), "rxw");
            // Added last, so in hasRights it overrides any earlier rule covering the temp
            // directory, even -rwx /.
            this.items.add(item);
        }
        // Reached only after every line parsed; an IOException from a bad line leaves it false,
        // with the rules before that line already in the list.
        loaded = true;
    }

    private void parseNewLine(int linenumber, String line) throws IOException
    {

        // Lines beginning with # are comments.
        if (line.startsWith("#"))
        {
            return;
        }

        // The first space separates rights from path, and a tab is used only when there is no
        // space; everything after the separator, spaces included, is the path.
        int i = line.indexOf(' ');

        if (i == -1)
        {

            i = line.indexOf('\t');

            if (i == -1)
            {
                throw new IOException("Missing ' ' or '<tab>' at line :" + linenumber);
            }
        }

        char type = line.charAt(0);
        Mode mode = null;
        // First char
        if (type == '+')
        {
            mode = Mode.add;
        }
        else if (type == '-')
        {
            mode = Mode.remove;
        }
        else
        {
            throw new IOException("First character must be either a + or - at at line : "
                    + linenumber);
        }
        // Middle , (inclusif values)
        String value = line.substring(1, i);

        // Letters may repeat and come in any order, and an empty set is accepted, as in '+ /data';
        // such a rule matches files but hasRight answers false for it in either mode.
        if (!value.matches("^[rwx]{0,3}$"))
        {
            throw new IOException("Badly formatted access rights : " + value + " at line "
                    + linenumber + " must match : '^[rwx]{0,3}$'");
        }

        // End : path

        String path = line.substring(i + 1);

        // The constructor canonicalizes the path, so one that cannot be resolved throws
        // IOException and aborts the load.
        AccessRightItem item = new AccessRightItem(mode, new File(path), value);

        this.items.add(item);
    }

    /**
     * Example with rules -rwx / then +r /home/a: for /home/a/f and read, the first rule gives
     * false and the second true, so true; for write both give false.
     */
    public boolean hasRights(File f, Rights right)
    {
        boolean result = DEFAULT_RIGHTS;
        for (AccessRightItem ari : items)
        {
            if (ari.isFileInBase(f))
            {
                // we override our default only if this item handle the file
                result = ari.hasRight(right);
            }
        }
        return result;
    }

    public void assertRights(File f, Rights right) throws IOException
    {
        if (!hasRights(f, right))
        {
            throw new IOException("Permission denied on file '" + f.getAbsolutePath()
                    + "' , right " + right + " not allowed");
        }
    }

    /**
     * Returns a Boolean that is true as soon as any rule's root contains the file, whatever rights
     * that rule grants.
     */
    public Object isManagingFile(File f)
    {
        for (AccessRightItem ari : items)
        {
            if (ari.isFileInBase(f))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Same lock as initWithStringContent, so clearing cannot interleave with a load.
     */
    public void invalidate()
    {
        synchronized (items)
        {
            this.loaded = false;
            this.items.clear();
        }
    }

    private static class AccessRightItem
    {
        public File root;
        public String accessRights;
        public Mode mode;

        public AccessRightItem(Mode m, File base, String access) throws IOException
        {
            if (base == null)
            {
                throw new NullPointerException("Root cannot be null");
            }
            if (m == null)
            {
                throw new NullPointerException("Mode cannot be null");
            }
            this.mode = m;
            this.root = base.getCanonicalFile();
            this.accessRights = access;
        }

        /**
         * Null or empty letters give false before the mode is considered.
         */
        public boolean hasRight(Rights value)
        {
            if ((accessRights == null) || (accessRights.length() == 0))
            {
                return false;
            }

            boolean result = accessRights.indexOf(value.charValue) != -1;

            // In add mode a listed letter grants; in remove mode it denies and an unlisted one
            // grants, so -w /x makes read true under /x.
            if (mode == Mode.add)
            {
                return result;
            }
            else if (mode == Mode.remove)
            {
                return !result;
            }
            else
            {
                throw new IllegalStateException("Mode '" + mode + "' note handled");
            }
        }

        /**
         * Matches the root itself or any descendant by walking the canonical file's parents
         * upward; links are resolved first, so a link pointing into the root counts as inside it.
         */
        public boolean isFileInBase(File file)
        {
            try
            {
                File canonical = file.getCanonicalFile();
                if (canonical.equals(root))
                {
                    return true;
                }
                File parent = canonical.getParentFile();
                while (parent != null)
                {
                    if (parent.equals(root))
                    {
                        return true;
                    }
                    parent = parent.getParentFile();
                }
                return false;
            }
            catch (IOException e)
            {
                // A canonicalization failure is printed and treated as no match.
                e.printStackTrace();
            }
            return false;
        }
    }
}
