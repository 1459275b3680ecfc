package ch.dunes.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * Handle easily and transparently a property file. The properties file is automatically reloaded if
 * it changes ! Therefore there is no need to reload it explicitly
 */
public class DynamicPreferences {

    private Properties prop = new Properties();

    /**
     * -1 never matches a real timestamp, so the first call always loads the file.
     */
    private long fileDate = -1;

    /**
     * Set after one warning so a missing or unreadable file is reported once, not on every lookup;
     * cleared again by a successful load.
     */
    private boolean alreadyWarn = false;

    private String m_path = null;

    public DynamicPreferences(String path) {
        m_path = path;
    }

    public String getConfigurationFilePath() {
        return m_path;
    }

    /**
     * Check if the property file has changed and load it if needed
     */
    private void checkAndLoad() {
        File f = new File(getConfigurationFilePath());
        if (!f.exists()) {
            if (!alreadyWarn) {
                System.err.println("Property file : " + getConfigurationFilePath()
                        + " not found !");
                alreadyWarn = true;
            }
            // Values already loaded stay in place when the file disappears, so getters keep
            // answering from the last good load.
            return;
        }
        if (!f.canRead()) {
            if (!alreadyWarn) {
                System.err.println("Property file : " + getConfigurationFilePath()
                        + " cannot read !");
                alreadyWarn = true;
            }
            return;
        }
        // Reloads on any change of the timestamp, older or newer, not only when it moves forward.
        if (f.lastModified() != fileDate) {
            try (FileInputStream in = new FileInputStream(f)) {
                // Loads into new Properties, so a key removed from the file is gone too.
                Properties loaded = new Properties();
                loaded.load(in);
                prop = loaded;
                // Stored only after a successful load, so a failed read is retried on the next
                // lookup.
                fileDate = f.lastModified();
                alreadyWarn = false;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                if (!alreadyWarn) {
                    e.printStackTrace();
                    alreadyWarn = true;
                }
            }
        }
    }

    public int getInteger(String name, int defaultValue) {
        this.checkAndLoad();
        String value = prop.getProperty(name);
        int result = defaultValue;
        // A missing key gives null and a malformed number throws; both fall back to defaultValue.
        try {
            result = Integer.parseInt(value);
        } catch (Exception ex) {
        }
        return result;
    }

    public long getLong(String name, long defaultValue) {
        this.checkAndLoad();
        String value = prop.getProperty(name);
        long result = defaultValue;
        try {
            result = Long.parseLong(value);
        } catch (Exception ex) {
        }
        return result;
    }

    public double getDouble(String name, double defaultValue) {
        this.checkAndLoad();
        String value = prop.getProperty(name);
        double result = defaultValue;
        try {
            result = Double.parseDouble(value);
        } catch (Exception ex) {
        }
        return result;
    }

    public String getString(String name, String defaultValue) {
        this.checkAndLoad();
        String value = prop.getProperty(name);
        if (value == null)
            return defaultValue;
        return value;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        this.checkAndLoad();
        String value = prop.getProperty(name);
        boolean result = defaultValue;
        // Boolean.valueOf never throws: a missing key gives defaultValue, any text other than
        // "true" (ignoring case) gives false.
        try {
            if (value != null) result = Boolean.valueOf(value);
        } catch (Exception ex) {
        }
        return result;
    }
}
