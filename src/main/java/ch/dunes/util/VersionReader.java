package ch.dunes.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Reads the platform version, build number and Db scheme version used.
 * <br>The information in this class is read from the PlatformVersion.properties file.
 * In order to get the information you can use the getVersion or getBuild methods.
 * </p>
 *
 */
public class VersionReader {
	
	private static final String VERSION = "App-Version";
	private static final String BUILD_NUMBER = "Build-Number";
	private static final String DB_VERSION = "Db-Version";
	private static final String BUILD_DATE = "Build-Date";
	//Location of the vco logo
	private static final String VCO_LOGO_LOCATION = "/ch/dunes/util/VCOLogo.properties";
	private static final String PLATFORM_VERSION_FILE_LOCATION = "ch/dunes/util/PlatformVersion.properties";

	private final static Logger log = LoggerFactory.getLogger(VersionReader.class.getName());

	//The version of Orchestrator: App-Version followed by Build-Number, i.e. 5.1.1.2
	private static String vcoVersion;
	
	private static String dbSchemaVersion;
	private static String buildNumber;

	private static String buildDate;

	//Value of the vco logo (initialized in the static block)
	private static String vcoLogo;

	private static String appVersion;

	static {

		//set default values
		buildNumber = "000000";
		vcoVersion = "UNKNOWN";
		dbSchemaVersion = "UNKNOWN";

		try {
			Properties props = loadPropsFromClasspath(PLATFORM_VERSION_FILE_LOCATION);
			if(props!=null){
				// Missing keys give null; a missing App-Version makes split throw, which the catch
				// logs, leaving vcoVersion at "UNKNOWN" while dbSchemaVersion has already been
				// set.
				dbSchemaVersion = props.getProperty(DB_VERSION);
				appVersion = props.getProperty(VERSION);
				//appVersion is like x.x.x-SNAPSHOT or x.x.x-RC # or x.x.x
				appVersion = appVersion.split("-")[0];
	
				buildNumber = props.getProperty(BUILD_NUMBER);
	
				vcoVersion = String.format("%s.%s", appVersion, buildNumber);
				buildDate = props.getProperty(BUILD_DATE);
			}
			else {
				log.warn("Could not find platform version properties file: "+ PLATFORM_VERSION_FILE_LOCATION);
			}
		} catch (Exception ex) {
			log.warn("Error while reading the platform version from properties file: " +PLATFORM_VERSION_FILE_LOCATION, ex);
		}

		try {
			vcoLogo = readLogo(VCO_LOGO_LOCATION);

			if (vcoLogo == null) {
				log.warn("Could not find properties file: {}", VCO_LOGO_LOCATION);
			}
		} catch (Exception ex) {
			log.warn("Error while reading logo from file: " +VCO_LOGO_LOCATION, ex);
		}
	}

	private VersionReader() {	}

	private static String readLogo(String location) throws IOException {
		BufferedReader br = null;

		StringBuilder sb = new StringBuilder();

		// The leading slash makes this path absolute on the class loader of this class, whereas
		// the properties file is loaded through the thread context loader without a slash.
		InputStream is = VersionReader.class.getResourceAsStream(location);

		if (is == null) {
			return null;
		}

		// Uses the platform default charset.
		br = new BufferedReader(new InputStreamReader(is));


		try {
			String line;

			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}

			return sb.toString();
		} finally {
			// Closing the reader also closes the underlying stream.
			br.close();
		}
	}

	/**
	 * Gets the VCO version as a string
	 * @return String with the VCO version
	 */
	public static String getVersion() {
		return vcoVersion;
	}
	
	/**
	 * Gets the App version as a string. (i.e not the entire vcoVersion)
	 * @return String with the App version
	 */
	public static String getAppVersion() {
		return appVersion;
	}

	/**
	 * Gets the BD scheme version as a string
	 * @return String with the Db Scheme version
	 */
	public static String getDbVersion() {
		return dbSchemaVersion;
	}

	/**
	 * Gets the platform build number as a string
	 * @return String with the build number
	 */
	public static String getBuild() {
		return buildNumber;
	}

	/**
	 * Load properties file from classpath.
	 * <br>
	 * The url is a resource path within the classpath (e.g. folder/mapping.properties),
	 * not a file system path.
	 * @param url
	 * @return the loaded properties, or null if the resource is not found
	 */
	private static Properties loadPropsFromClasspath(String url) throws IOException {
		InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(url);
		if (stream == null) {
			return null;
		}

		try {
			Properties props = new Properties();
			props.load(stream);
			return props;
		} finally {
			stream.close();
		}
	}

	public static String getBuildDate() {
		return buildDate;
	}

	/**
	 * The VCO logo
	 * @return  A String with the logo
	 */
	public static String getVCOLogo() {
		return vcoLogo;
	}
}
