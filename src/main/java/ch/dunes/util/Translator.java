package ch.dunes.util;

/**
 * A class implementing this interface should be used to translate a key into a value
 */
public interface Translator {

    /**
     * @param key the key to translate
     * @return the translated value
     */
    Object translate(Object key);
}
