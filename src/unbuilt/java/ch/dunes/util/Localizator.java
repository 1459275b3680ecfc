/*
 * Wraps a property resource bundle for the default locale and turns keys into display text. It
 * falls back to the key in square brackets whenever the bundle or key is missing or formatting
 * fails.
 */
package ch.dunes.util;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Localizator { 
 
    private ResourceBundle resourceBundle = null;
    
    @SuppressWarnings("unchecked")
    private void loadResourceBundle(ClassLoader loader, String path) {
        if (loader == null) {
            loader = getClass().getClassLoader();
        }
        if (resourceBundle == null) {
            try {
                resourceBundle = PropertyResourceBundle.getBundle(path, Locale.getDefault(), loader);
            } catch (MissingResourceException e) {
                throw new RuntimeException("WARNING : Localization propery file : "+path+" , unable to load", e);
            }
        }
    }
    
    public Localizator(ClassLoader loader, String resourcePath) {
    	loadResourceBundle(loader, resourcePath);
    }
    
    public boolean hasKey(String key) {
        boolean ok = false;
        try {
              // getString throws for a missing key, which the catch turns into false.
              ok = (resourceBundle != null &&  resourceBundle.getString(key) != null);    
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }
  
    public String getResourceString(String key) {
    	String result = null;
    	if (resourceBundle != null) {
    		try { 
                return resourceBundle.getString(key);
            }catch (Exception e) {
            	result = "["+key+"]";
            }	
    	}
    	// Reached when the bundle is null; for example, key "title" yields "[title]".
    	if (result == null) result = "["+key+"]";
        return result;
    }

    public String getResourceString(String key, Object... args) {
        String result = null;
        if (resourceBundle != null) {
    	    try { 
                String mess = resourceBundle.getString(key);
                // For example, a stored pattern "{0} files" with argument 3 gives "3 files"; a
                // malformed pattern ends up in the catch.
                return MessageFormat.format(mess, args);
    	    } catch (Exception e) {
    	        result = "["+key+"]";
    	    }	
    	}
        if (result == null) result = "["+key+"]";
        return result;
    }
    
    public void fillTable(Hashtable table){
    	// Copies every key the bundle reports, including parent bundles' keys, into the table.
    	Enumeration keys = resourceBundle.getKeys();
	    while (keys.hasMoreElements()) {
	    	String k = (String)keys.nextElement();
	        String val = resourceBundle.getString(k);
	        table.put(k, val);
	    } 
    }
}
