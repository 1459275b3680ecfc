/*
 * Abstract serializable entry keyed by type and id, holding byte content, an optional legacy
 * string and a property set. Subclasses supply only the base name that heads the content entry
 * name; the signature name depends on the id alone.
 */
package ch.dunes.io;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public abstract class MultipleObfuscatedFileEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SIGN_BASE = "SIGN";

    private String id;

    private byte[] datas;

    private String legacyString;

    private Properties m_properties = new Properties();

    private String type;

    public MultipleObfuscatedFileEntry(String type, String id) {
        this.id = id;
        this.type = type;
    }

    /**
     * The legacy string wins over the bytes; bytes are decoded as UTF-16, which reads the
     * byte-order mark written by setContentAsString.
     */
    public String getContentAsString() {
        if (legacyString != null)
            return legacyString;
        if (datas != null) {
            try {
                return new String(datas, "UTF-16");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public byte[] getContentAsData() {
        return this.datas;
    }

    public void setContentAsString(String content) {
        try {
            // Java's UTF-16 encoder prepends a big-endian byte-order mark, so "A" becomes four
            // bytes.
            datas = content.getBytes("UTF-16");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setContentAsData(byte[] content) {
        this.datas = content;
    }

    public String getContentEntryName() {
        // E.g. base "DUNES-ENTRY", type "t" and id "7" give "DUNES-ENTRY/t/7", while the signature
        // name is "SIGN/7.RSA".
        return this.getBaseName() + "/" + this.getType() + "/" + this.getId();
    }

    public String getSignatureEntryName() {
        return SIGN_BASE + "/" + getId() + ".RSA";
    }

    public abstract String getBaseName();

    public String getId() {
        return id;
    }

    public String getType() {
        return this.type;
    }

    public void setProperty(String key, String value) {
        m_properties.setProperty(key, value);
    }

    public String getProperty(String key) {
        return m_properties.getProperty(key);
    }

    public void addProperties(Properties other) {
        // Keys already present are overwritten by the other set's values.
        m_properties.putAll(other);
    }

    public Properties getProperties() {
        return m_properties;
    }

    public boolean isLegacyEntry() {
        // A missing version or a value below 2 means legacy; "2" or more does not, and non-numeric
        // text throws NumberFormatException.
        String version = m_properties.getProperty("entry-encoding-version");
        if (version != null) {
            int v = Integer.parseInt(version);
            if (v < 2) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    public String getLegacyString() {
        return this.legacyString;
    }

    public void setLegacyStringContent(String string) {
        this.legacyString = string;
    }
}
