package ch.dunes.io;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Utility class to handle with preferences. Preferences are managed as
 * java.util.Properties file. Files are store in the system directory
 * USER.HOME/.vmware.
 */
public class Preferences extends ConfigurationFileReader
{
    /** Path for user preferences file. */
    private String filePath = null;

    /** Prefixe of user preference file. */
    private static String DUNES_NAME = ".vmware";

    /** Separator used. */
    private static String PREF_SEPARATOR = ";";

    /** Extension for the preference file. */
    private static String EXT_NAME = ".cfg";

    /**
     * Create a preference object to use a preference file named "name.cfg".
     * 
     * @param name
     *            Name used by for the preference file.
     */
    public Preferences(String name)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("Path cannot be null !!");
        }
        this.filePath = name;
    }

    /**
     * Retrieve the preference file asscicated with this object.
     */
    public File getFile(boolean create) throws IOException
    {
        // The directory is created only when create is true; without it a missing directory makes
        // the returned File point at the directory itself, not at the .cfg file.
        String tmp = System.getProperties().get("user.home") + "/" + Preferences.DUNES_NAME;
        File toReturn = new File(tmp);
        if (!toReturn.exists() && create)
            toReturn.mkdir();

        if (toReturn.exists())
        {
            // Builds USER.HOME/.vmware/name.cfg, e.g. name "test" gives ".../.vmware/test.cfg".
            tmp += ("/" + this.filePath + Preferences.EXT_NAME);

            toReturn = new File(tmp);
            if (!toReturn.exists() && create)
                toReturn.createNewFile();
        }
        return toReturn;
    }

    /**
     * Create and load the preference file for this object.
     */
    public void load() throws IOException
    {
        // getFile never returns null, so the else branch below is not reached; a missing file is
        // created empty before loading.
        File f = getFile(true);
        System.out.println("Loading preferences " + f.getAbsoluteFile() + " ...");
        if (f != null)
        {
            loadFile(f);
            System.out.println("loaded");
        }
        else
        {
            System.out.println("not exists");
        }
    }

    /**
     * Write the preference file to disk.
     */
    private void writeFile(File aFile) throws IOException
    {
        // Opened with append false, so each store replaces the whole file with the current
        // properties.
        FileOutputStream outStream = new FileOutputStream(aFile, false);
        try
        {
            properties.store(outStream, "Dunes Preference File");
        }
        finally
        {
            // Closed in finally so the file handle is released even when store throws.
            outStream.close();
        }
    }

    /**
     * Store the content of the preference object to the preference file.
     */
    public void store() throws IOException
    {
        // Passing true creates the directory and an empty file first, so the write has a target.
        File f = getFile(true);
        if (f != null) writeFile(f);
        else System.out.println("Cannot create preference file");
    }

    /**
     * Round trip: stores two keys, reloads into a new instance and prints one back.
     */
    public static void main(String[] args)
    {
        Preferences prefs = new Preferences("test");
        prefs.put("KEY1", "this is a key");
        prefs.put("KEY2", "this is another key");
        try
        {
            prefs.store();
            prefs = new Preferences("test");
            prefs.load();
            System.out.println("KEY-1 : " + prefs.get("KEY1"));
        }
        catch (Exception e)
        {
            System.out.println("Error ");
            e.printStackTrace();
        }
    }

    /**
     * Store the specified values for the specified preference key.
     */
    public void putAll(String key, Collection values)
    {
        // Null or empty collections leave the key untouched. Every element must be a String or the
        // cast throws ClassCastException.
        if (values != null && values.size() > 0)
        {
            Iterator loop = values.iterator();
            String[] vals = new String[values.size()];
            int pos = 0;
            while (loop.hasNext())
            {
                vals[pos] = (String) loop.next();
                pos++;
            }
            putAll(key, vals);
        }
    }

    /**
     * Store the specified values for the specified preference key.
     */
    public void putAll(String key, String[] values)
    {
        // Only a null array is skipped; an array whose entries are all filtered out stores an
        // empty string.
        String result = computePreferences(values);
        if (result != null) put(key, result);
    }

    /**
     * Retrieve the list of values store for the specified preference key.
     */
    public String[] getAll(String key)
    {
        new Vector();
        String[] toReturn = null;

        String val = get(key);
        if (val != null)
        {
            // Null when the key is absent, so callers must tell "absent" (null) from "no values"
            // (empty array).
            toReturn = Preferences.extractPreferences(val);
        }

        return toReturn;
    }

    /**
     * Remove the specified key from the preference file.
     */
    public void remove(String key)
    {
        if (key != null && dictionary() != null)
        {
            dictionary().remove(key);
        }
    }

    /**
     * Extract a list of values for the specified value.
     * 
     * @param value
     *            The preference key values.
     */
    public static String[] extractPreferences(String value)
    {
        if (value == null) return null;

        // StringTokenizer drops empty tokens, so "a;;b" gives two values, and a value that itself
        // contains ';' comes back split in two.
        StringTokenizer tokenizer = new StringTokenizer(value, PREF_SEPARATOR);
        String[] result = new String[tokenizer.countTokens()];
        int pos = 0;
        while (tokenizer.hasMoreTokens())
        {
            result[pos] = tokenizer.nextToken();
            pos++;
        }
        return result;
    }

    /**
     * Compute and return the preference string associated with the specified
     * values.
     * 
     * @param values
     *            List of strings to translate as preferences representation.
     */
    public static String computePreferences(String values[])
    {
        // Entries that are null, empty or the literal text "null" are skipped, so {"a", null, "b"}
        // becomes "a;b" and positions shift.
        if (values == null) return null;

        StringBuffer buffer = new StringBuffer("");
        boolean start = true;
        for (int t = 0; t < values.length; t++)
        {
            if (values[t] != null && values[t].length() > 0 && !values[t].equals("null"))
            {

                if (start) start = false;
                else buffer.append(PREF_SEPARATOR);

                buffer.append(values[t]);
            }
        }

        return buffer.toString();
    }

    /**
     * Compute and return the preference string associated with the specified
     * Rectangle.
     * 
     */
    public static String computeRectanglePreferences(Rectangle rec)
    {
        // Stored as "x;y;width;height", e.g. (10,20,300,400) gives "10;20;300;400".
        String[] values = { rec.x + "", rec.y + "",
                            rec.width + "", rec.height + "" };
        return computePreferences(values);
    }

    /**
     * Create and return a Rectangle instance with the specified preferences.
     * 
     * @param pref
     *            Preferences serialized string.
     */
    public static Rectangle extractRectanglePreferences(String pref)
    {
        Rectangle result = null;
        try
        {
            // Any missing or non-numeric field, or a null pref, is caught below and yields null.
            String[] values = extractPreferences(pref);
            int x = Integer.parseInt(values[0]);
            int y = Integer.parseInt(values[1]);
            int w = Integer.parseInt(values[2]);
            int h = Integer.parseInt(values[3]);

            result = new Rectangle(x, y, w, h);
        }
        catch (Exception e)
        {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Compute and return the preference string associated with the specified
     * Dimension.
     * 
     */
    public static String computeDimensionPreferences(Dimension size)
    {
        // Stored as "width;height", e.g. "800;600".
        String[] values = { size.width + "", size.height + "" };
        return computePreferences(values);
    }

    /**
     * Create and return a Dimension instance with the specified preferences.
     * 
     */
    public static Dimension extractDimensionPreferences(String pref)
    {
        Dimension result = null;
        try
        {
            String[] values = extractPreferences(pref);
            int w = Integer.parseInt(values[0]);
            int h = Integer.parseInt(values[1]);

            result = new Dimension(w, h);
        }
        catch (Exception e)
        {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Compute and return the preference string associated with the specified
     * color.
     * 
     */
    public static String computeColorPreferences(Color c)
    {
        // A null colour is stored as "", which extractColorPreferences maps back to null.
        if (c == null) return "";
        // Stored as "red;green;blue;alpha" in decimal, e.g. opaque red gives "255;0;0;255".
        String[] values = { c.getRed() + "", c.getGreen() + "", c.getBlue() + "", c.getAlpha() + "" };
        return computePreferences(values);
    }

    /**
     * Create and return a Color instance with the specified preferences.
     * 
     * @param pref
     *            Preferences serialized string.
     */
    public static Color extractColorPreferences(String pref)
    {
        // A null pref throws NullPointerException here, unlike the other extract methods.
        if (pref.equals("")) return null;
        Color result = null;
        // "#rrggbb" form: characters 1-2, 3-5 and 5-7 are parsed as hex, so "#ff8000" gives
        // (255,128,0), opaque. A corrupt value gives null, as in the other form.
        if (pref.startsWith("#"))
        {
            try
            {
                int r = Integer.parseInt(pref.substring(1, 3), 16);
                int g = Integer.parseInt(pref.substring(3, 5), 16);
                int b = Integer.parseInt(pref.substring(5, 7), 16);
                result = new Color(r, g, b);
            }
            catch (Exception e)
            {
                result = null;
            }
        }
        else
        {
            try
            {
                String[] values = extractPreferences(pref);
                int r = Integer.parseInt(values[0]);
                int g = Integer.parseInt(values[1]);
                int b = Integer.parseInt(values[2]);
                // With only three values the colour is opaque, so "255;0;0" gives opaque red.
                int a = 255;
                if (values.length > 3)
                {
                    a = Integer.parseInt(values[3]);
                }

                result = new Color(r, g, b, a);
            }
            catch (Exception e)
            {
                result = null;
                e.printStackTrace();
            }
        }
        return result;
    }
}
