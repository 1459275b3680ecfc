/*
 * Loads one resource bundle for the default locale and answers lookups from it, returning the key
 * in square brackets when a string cannot be found or formatted. The bundle is loaded only by the
 * constructor, so a missing bundle fails construction rather than later lookups.
 */
package ch.dunes.util;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localizator
 */
public class Localizator {

	private ResourceBundle resourceBundle = null;

	private void loadResourceBundle(ClassLoader loader, String path) {
		if (loader == null) {
			loader = getClass().getClassLoader();
		}
		if (resourceBundle == null) {
			try {
				resourceBundle = ResourceBundle.getBundle(path, Locale.getDefault(), loader);
			} catch (MissingResourceException e) {
				throw new RuntimeException("WARNING : Localization propery file : " + path + " , unable to load", e);
			}
		}
	}

	public Localizator(ClassLoader loader, String resourcePath) {
		loadResourceBundle(loader, resourcePath);
	}

	/**
	 * hasKey
	 *
	 * @param key
	 *            String
	 * @return boolean
	 */
	public boolean hasKey(String key) {
		boolean ok = false;
		try {
			// ResourceBundle.getString throws for an unknown key, so the catch, not the null
			// check, is what turns a missing key into false.
			ok = (resourceBundle != null && resourceBundle.getString(key) != null);
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	/**
	 * getResourceString
	 *
	 * @param key
	 *            String
	 * @return String
	 */
	public String getResourceString(String key) {
		String result = null;
		if (resourceBundle != null) {
			try {
				return resourceBundle.getString(key);
			} catch (Exception e) {
				// A missing key "title" yields "[title]" instead of an exception.
				result = "[" + key + "]";
			}
		}
		if (result == null) {
			result = "[" + key + "]";
		}
		return result;
	}

	public Locale getLocale() {
		if (resourceBundle != null) {
			return resourceBundle.getLocale();
		} else {
			return Locale.getDefault();
		}
	}

	/**
	 * getResourceString
	 *
	 * @param key
	 *            String
	 * @param args
	 *            Object...
	 * @return String
	 */
	public String getResourceString(String key, Object... args) {
		String result = null;
		if (resourceBundle != null) {
			try {
				// The arguments fill the {0}, {1} placeholders of the bundle text; a missing key
				// and a malformed pattern both fall back to the bracketed key.
				return MessageFormat.format(resourceBundle.getString(key), args);
			} catch (Exception e) {
				result = "[" + key + "]";
			}
		}
		if (result == null) {
			result = "[" + key + "]";
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public void fillTable(Hashtable table) {
		// getKeys also lists keys inherited from parent bundles, so the table receives every key
		// this bundle can resolve.
		Enumeration keys = resourceBundle.getKeys();
		while (keys.hasMoreElements()) {
			String k = (String) keys.nextElement();
			String val = resourceBundle.getString(k);
			table.put(k, val);
		}
	}
}
