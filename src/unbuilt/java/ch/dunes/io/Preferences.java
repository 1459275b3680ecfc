package ch.dunes.io;

import ch.dunes.log.IgnoredException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to manage preferences.<br>
 * It extend from an abstract class: <code>ConfigurationFileReader</code>.<br>
 * You can store preferences, as simple <code>String</code>. To retrieve them simply use the associated <code>KEY</code> and the <code>get</code> method.<br>
 * <br>
 * Finally, you need to supply a file name, <b>without</b> a path and extension. This class will then place this file under the ".vmware" folder of the
 * user home directory of the underlying Operating System:<br>
 * e.g. : "testFile"
 */
public class Preferences extends ConfigurationFileReader {
	private static final Logger log = LoggerFactory.getLogger(Preferences.class);

	private String filePath = null;

	private static final String DUNES_NAME = ".vmware";

	private static final String PREF_SEPARATOR = ";";

	public static final String EXT_NAME = ".cfg";

	///////////////////////////////////////////////////////////////////////
	// Constructor(s)
	///////////////////////////////////////////////////////////////////////
	public Preferences(String filePath) {
		if (filePath == null ) {
			throw new IllegalArgumentException("Path cannot be null !!");
		}
		this.filePath = filePath;
	}

	private File getFile(boolean createDirs) throws IOException{
		return getPreferencesFile(createDirs,filePath+EXT_NAME);
	}

	public static File getPreferencesFile(boolean createDirs,String filePath) throws FileNotFoundException {

		File file = new File(new File(FileSystemUtils.getUserHome(), DUNES_NAME), filePath);

		if (createDirs){
			file.getParentFile().mkdirs();
		}
		return file;
	}

	public void load() throws IOException {
		File file = getFile(false);
		log.debug("Loading preferences from "+file.getAbsolutePath()+" ...");

		if (file.exists()) {
			loadFile(file);
			log.info("Loaded preferences file: "+file.getAbsolutePath());
		} else {
			log.info("Preferences file " + file.getAbsolutePath() + " does not exist.");
		}

	}

	private void writeFile(File aFile) throws IOException {
		FileOutputStream outStream = new FileOutputStream(aFile, false);

		try { // always close the stream, even if there's an exception writing
			properties.store(outStream,"Sample Preference File");
		} finally {
			outStream.close();
		}				
	}

	/**
	 * Store the preferences to the file
	 * @throws IOException
	 */
	public void store() throws IOException {
		writeFile(getFile(true));		
	}

	/** test harness */
	public static void main(String[] arg) {
		Preferences prefs = new Preferences("test");
		prefs.put("KEY1","this is a key");
		prefs.put("KEY2","this is another key");

		try {
			prefs.store();		
			prefs = new Preferences("test");
			prefs.load();

			System.out.println("KEY-1 : "+prefs.get("KEY1"));
		} catch (Exception e) {
			System.out.println("Error ");
			e.printStackTrace();
		}
	}

	/**
	 * This method store the content of a collection as a preference.
	 * The elements of the collection must be Strings.
	 * @param key The key to store
	 * @param values The values to to keep
	 */
	public void putAll(String key, Collection values) {
		if (values != null && values.size() >0){
			Iterator loop = values.iterator();
			String vals[] = new String[values.size()]; 
			int pos = 0;
			while (loop.hasNext()) {
				vals[pos] = (String)loop.next();
				pos++;
			}
			putAll(key,vals);
		}		
	}

	/**
	 * Store the preference to the underlying dictionary
	 * @param key The key to store
	 * @param values The list of value to store
	 */
	public void putAll(String key, String[] values) {
		String result = computePreferences(values);
		if (result != null){
			put(key,result);
		}
	}

	/**
	 * Extract all values contained in the preference, according to the given key
	 * @param key The key to retrieve values
	 * @return An array containing all the values found, null if none is found
	 */
	public String[] getAll(String key) {
		String toReturn[] = null;
		String val = get(key);
		if (val != null) {
			toReturn = extractPreferences(val);
		}
		return toReturn;
	}

	/**
	 * Remove the content of this preference giving the key
	 * @param key The key to remove
	 */
	public void remove(String key) {
		if (key != null && dictionary() != null){
			dictionary().remove(key);
		}
	}

	/**
	 * Static method to extract preferences, according to the predefined separator.</BR>
	 * @param value The value to extract
	 */
	public static String[] extractPreferences(String value){

		if (value == null) return null;

		StringTokenizer tokenizer = new StringTokenizer(value,PREF_SEPARATOR);
		String result[] = new String[tokenizer.countTokens()];
		int pos = 0;
		while (tokenizer.hasMoreTokens()){
			result[pos] = tokenizer.nextToken();
			pos++;
		}
		return result;
	}

	/**
	 * Static method to compute preferences, according to the predefined separator.</BR>
	 * Null, empty and "null" values are skipped.
	 * @param values The value to compute
	 */
	public static String computePreferences(String values[]) {
		if (values == null) return null;
		StringBuffer buffer = new StringBuffer("");
		boolean start = true;
		for (int t=0 ;t< values.length;t++) {
			if ( values[t] != null && values[t].length() >0 && !values[t].equals("null")){
				if (start) { start = false;} else { buffer.append(PREF_SEPARATOR); }					
				buffer.append(values[t]);
			}
		}
		return buffer.toString();
	}




	/**
	 * This method is used to compute a rectangle preference, according to the predefined separator.
	 * @param rec The Rectangle Entry
	 * @param graphicsDescriptor the graphicsDescriptor 
	 * @return the preference
	 */
	public static String computeRectanglePreferences(Rectangle rec, String graphicsDescriptor){
		String values[] = {
				rec.x+"", rec.y+"",rec.width+"", rec.height+"", graphicsDescriptor		//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		};

		return computePreferences(values);
	}

	public static class RectangleEx{
		private Rectangle rectangle;

		private String graphicsDescriptor;

		/**
		 * @return the rectangle
		 */
		public Rectangle getRectangle() {
			return rectangle;
		}

		/**
		 * @return the graphicsDescriptor
		 */
		public String getGraphicsDescriptor() {
			return graphicsDescriptor;
		}

	}

	/**
	 * This method is used to extract a rectangle preference, according to the predefined separator.
	 * @param pref A preference string according a rectangle entry
	 * @return the RectangleEx Entry or null if the entry is corrupt
	 */
	public static RectangleEx extractRectanglePreferences(String pref){
		RectangleEx result = null;
		try{
			result = new RectangleEx();
			String values[] = extractPreferences(pref);
			int x = Integer.parseInt(values[0]);
			int y = Integer.parseInt(values[1]);
			int w = Integer.parseInt(values[2]);
			int h = Integer.parseInt(values[3]);
			result.rectangle=new Rectangle(x,y,w,h);
			if (values.length > 4){
				result.graphicsDescriptor = values[4];
			}
		} catch (Exception e){
			result = null;
			IgnoredException.ignore(e);
		}
		return result;
	}

	/**
	 * This method is used to compute a dimension preference, according to the predefined separator.
	 * @param size The Dimension Entry
	 * @return the Preference
	 */
	public static String computeDimensionPreferences(Dimension size){
		String values[] = {
				size.width+"", size.height+""		//$NON-NLS-1$ //$NON-NLS-2$
		};
		return computePreferences(values);
	}

	/**
	 * This method is used to extract a dimension preference, according to the predefined separator.
	 * @param pref A preference string according a Dimension entry
	 * @return the Dimension Entry or null if the entry is corrupt
	 */
	public static Dimension extractDimensionPreferences(String pref){
		Dimension result = null;
		try{
			String values[] = extractPreferences(pref);
			int w = Integer.parseInt(values[0]);
			int h = Integer.parseInt(values[1]);
			result=new Dimension(w,h);
		} catch (Exception e){
			result = null;
			IgnoredException.ignore(e);
		}
		return result;
	}


	/**
	 * This method is used to compute a color preference, according to the predefined separator.
	 * @param c The Color Entry
	 * @return the Preference, an empty string if the color is null
	 */
	public static String computeColorPreferences(Color c){
		if (c == null) return "";		//$NON-NLS-1$
		String values[] = {
				c.getRed()+"", c.getGreen()+"", c.getBlue()+"", c.getAlpha()+""		//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		};
		return computePreferences(values);
	}

	/**
	 * This method is used to extract a color preference, either in "#rrggbb" form or according to the predefined separator.
	 * @param pref A preference string according a Color entry
	 * @return the Color Entry or null if the entry is empty or corrupt
	 */
	public static Color extractColorPreferences(String pref){
		if (pref.equals("")) return null;		//$NON-NLS-1$
		Color result = null;

		if (pref.startsWith("#")) {		//$NON-NLS-1$

			try{
			int r = Integer.parseInt(pref.substring(1, 3), 16);
			int g = Integer.parseInt(pref.substring(3, 5), 16);
			int b = Integer.parseInt(pref.substring(5, 7), 16);

			result = new Color(r,g,b);
			} catch (Exception e){
				IgnoredException.ignore(e);
			}
		}
		else {

			try{

				String values[] = extractPreferences(pref);
				int r = Integer.parseInt(values[0]);
				int g = Integer.parseInt(values[1]);
				int b = Integer.parseInt(values[2]);
				int a=255;
				if (values.length > 3){
					a = Integer.parseInt(values[3]);
				}

				result=new Color(r,g,b,a);
			} catch (Exception e){
				result = null;
				IgnoredException.ignore(e);
			}

		}

		return result;
	}

}
