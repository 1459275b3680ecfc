/*
 * Exposes application information read once from the classpath resource /META-INF/info.dunes as
 * one shared Properties instance. The nested holder builds and loads that instance the first time
 * getinfos is called, and the static getters read single keys from it, except the build number and
 * version, which come from VersionReader instead.
 */
package ch.dunes.util;

import ch.dunes.log.IgnoredException;

import java.io.InputStream;
import java.util.Properties;

/**
 * Application information loaded from /META-INF/info.dunes.
 */
public class DynamicInfo extends Properties {

	private static final long serialVersionUID = 9112896699337631493L;

	/**
	 * The JVM initializes this holder only on first access and only once, so the resource is read
	 * lazily and every caller shares the same instance.
	 */
	private static class InfosSingleton {
		static DynamicInfo _infos = new DynamicInfo();
		static {
			_infos.readAppInfo();
		}

		static DynamicInfo getInfos() {
			return _infos;
		}
	}

	public static DynamicInfo getinfos() {
		return InfosSingleton.getInfos();
	}

	private void readAppInfo() {
		String path = "/META-INF/info.dunes";
		try (InputStream in = getClass().getResourceAsStream(path)) {
			// When the resource is absent the stream is null, load throws, and the catch leaves
			// the properties empty, so each key getter then returns null.
			load(in);
		} catch (Exception e) {
			IgnoredException.ignore("WARNING : info.dunes not available", e);
		}
	}

	/**
	 * getBuildNumber
	 *
	 * @return String
	 */
	public static String getBuildNumber() {
		return VersionReader.getBuild();
	}

	/**
	 * getBuildDate
	 *
	 * @return String
	 */
	public static String getBuildDate() {
		return getinfos().getProperty("app.build.date");
	}

	/**
	 * getSplashName
	 *
	 * @return String
	 */
	public static String getSplashName() {
		return getinfos().getProperty("app.splash.image");
	}

	/**
	 * getApplicationVersion
	 *
	 * @return String
	 */
	public static String getApplicationVersion() {
		return VersionReader.getVersion();
	}

	/**
	 * getApplicationLicence
	 *
	 * @return String
	 */
	public static String getApplicationLicence() {
		return getinfos().getProperty("app.licence");
	}

	/**
	 * getLongVendorName
	 *
	 * @return String
	 */
	public static String getLongVendorName() {
		return getinfos().getProperty("app.vendor.long");
	}

	/**
	 * getShortVendorName
	 *
	 * @return String
	 */
	public static String getShortVendorName() {
		return getinfos().getProperty("app.vendor.short");
	}

	/**
	 * getApplicationName
	 *
	 * @return String
	 */
	public static String getApplicationName() {
		return getinfos().getProperty("app.name");
	}

}
