/*
 * Lazily creates one shared Properties object loaded from /META-INF/info.dunes on the classpath
 * and exposes static getters that read fixed app.* keys from it; a missing key returns null.
 */
package ch.dunes.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * The infos of the application
 * 
 */
public class DynamicInfo extends Properties {

	private static DynamicInfo _infos;

	/**
	 *  Get the info
	 * 
	 */
	static public DynamicInfo getinfos() {
    // Created on the first getinfos call and reused afterwards; the field is set before loading,
    // so a failed load is not retried.
    if (_infos == null) {
      _infos = new DynamicInfo();
      _infos.readAppInfo();
    }
		return _infos;
	}

	/**
	 * Loads the info file from the classpath.
	 */
	private void readAppInfo() {
	  String info_file = "/META-INF/info.dunes";
	  try {
      InputStream in = this.getClass().getResourceAsStream(info_file);
        // If the resource is absent, getResourceAsStream returns null and load throws, which the
        // catch turns into a warning and an empty object.
        load(in);
	  }
	  catch (Exception e) {
	    System.out.println("WARNING : info.dunes not available");
    }
	}
	
	public static String getBuildNumber() {
	  return getinfos().getProperty("app.build.number");
	}
	
	public static String getBuildDate() {
	  return getinfos().getProperty("app.build.date");
	}

	public static String getSplashName() {
	  return getinfos().getProperty("app.splash.image");
	}

	public static String getApplicationVersion() {
		return getinfos().getProperty("app.version");
	}
	
	public static String getApplicationLicence() {
	  return getinfos().getProperty("app.licence");
	}

	public static String getLongVendorName() {
	  return getinfos().getProperty("app.vendor.long");
	}

	public static String getShortVendorName() {
	  return getinfos().getProperty("app.vendor.short");
	}

	public static String getApplicationName() {
    return getinfos().getProperty("app.name");
  }
}
