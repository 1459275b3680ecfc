/*
 * Concrete entry whose base name is "DUNES-INFO", so type "t" and id "7" give the content entry
 * name "DUNES-INFO/t/7".
 */
package ch.dunes.io;

import java.io.Serializable;

public class MultipleObfuscatedFileEntryInfo extends MultipleObfuscatedFileEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENTRY_NAME = "INFO";

    public static final String ENTRY_NAME_2 = "DUNES-INFO";

    public MultipleObfuscatedFileEntryInfo(String type, String id) {
        super(type, id);
    }

    public String getBaseName() {
        return ENTRY_NAME_2;
    }
}
