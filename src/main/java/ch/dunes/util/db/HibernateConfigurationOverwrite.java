package ch.dunes.util.db;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.jdbc.DatasourceConnectionUtil;
import ch.dunes.util.jdbc.DatasourceInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The helper used to overwrite hibernate database configuration.
 * 
 */
public class HibernateConfigurationOverwrite {

	/**
	 * The hibernate properties that will overwrite the default persistence
	 * model.
	 * 
	 * Supported values:
	 * <ul>
	 * <li>"buildin" - use built in persistence</li>
	 * <li>"vso" - use the datasource from vmo.properties</li>
	 * <li>"custom" - use the custom hibernate properties of the loaded file</li>
	 * </ul>
	 */
	public static final String OVERWRITE_PROPERTY = "ch.dunes.hibernate.overwrite";

	/**
	 * Constant to be used in OVERWRITE_PROPERTY property
	 */
	public static final String OVERWRITE_PROPERTY_BUILDIN = "buildin";

	/**
	 * Constant to be used in OVERWRITE_PROPERTY property
	 */
	public static final String OVERWRITE_PROPERTY_VSO = "vso";

	/**
	 * Constant to be used in OVERWRITE_PROPERTY property
	 */
	public static final String OVERWRITE_PROPERTY_CUSTOM = "custom";

	/**
	 * Property that will set the pagination data max size
	 */
	public static final String FETCH_LIMIT_PROPERTY = "ch.dunes.database.fetch-limit";

	private Properties properties = new Properties();

	/**
	 * Starts as true, but load always resets it to false before deciding.
	 */
	private boolean overwrite = true;

	private int fetchLimit = -1;
	
	/**
	 * Loads hibernate properties from the XML configuration file.
	 * 
	 * @throws IOException
	 */
	public void load(String path) throws IOException {
		// Clearing first stops keys from a previously loaded file from surviving a reload.
		this.properties.clear();
		this.overwrite = false;

		// A missing file is not an error. The result is no properties, overwrite false, and an
		// unchanged fetch limit.
		if (new File(path).exists()) {
			try (FileInputStream in = new FileInputStream(path)) {
				this.properties.loadFromXML(in);
			}
		}

		// Values compare without case. "buildin" or any unknown value leaves overwrite false.
		if (this.properties.getProperty(OVERWRITE_PROPERTY) != null) {
			if (this.properties.getProperty(OVERWRITE_PROPERTY).equalsIgnoreCase(OVERWRITE_PROPERTY_VSO)) {
				// Datasource values replace any same-named hibernate keys from the file.
				appendPropertiesFromDunesDS();
				this.overwrite = true;
			} else if (this.properties.getProperty(OVERWRITE_PROPERTY).equalsIgnoreCase(OVERWRITE_PROPERTY_CUSTOM)) {
				this.overwrite = true;
			}
		}

		try {
			// A missing or non-numeric value keeps the previous limit, which is -1 before the
			// first load.
			this.fetchLimit = Integer.parseInt(this.properties.getProperty(FETCH_LIMIT_PROPERTY));
		} catch (Exception e) {
			IgnoredException.ignore(e);
		}
	}

	/**
	 * Loads dunes db properties and sets them as properties for hibernate
	 * engine
	 * 
	 * @throws IOException
	 */
	private void appendPropertiesFromDunesDS() throws IOException {
		DatasourceInformation dsInfo = DatasourceConnectionUtil
				.getDefaultDatasourceInformation();

		// Properties.setProperty rejects null values. An unrecognised URL, a null driver or a null
		// user therefore throws NullPointerException below, which is why a null password is mapped
		// to "".
		String dialect = getHibernateDialectForURL(dsInfo.getUrl());

		properties.setProperty("hibernate.connection.driver_class",
				dsInfo.getDriver());
		properties.setProperty("hibernate.connection.url", dsInfo.getUrl());
		properties.setProperty("hibernate.connection.username",
				dsInfo.getUser());
		properties.setProperty("hibernate.connection.password",
                dsInfo.getPassword() == null ? "" : dsInfo.getPassword());
		properties.setProperty("hibernate.dialect", dialect);
	}

	/**
	 * Returns the hibernate dialect to use for a jdbc url
	 * 
	 * @param url
	 *            the jdbc url
	 * @return the hibernate dialect to use or null
	 */
	public static String getHibernateDialectForURL(String url) {
		if (url == null)
			return null;

		if (url.indexOf(":oracle:") != -1) {
			return "org.hibernate.dialect.Oracle9iDialect";
		}

		if (url.indexOf(":sqlserver:") != -1) {
			return "ch.dunes.plugin.database.I18nSqlServerHibernateDialect";
		}
		if (url.indexOf(":postgresql:") != -1) {
			return "org.hibernate.dialect.PostgreSQLDialect";
		}
		if (url != null && url.indexOf(":derby:") != -1) {
			return "org.hibernate.dialect.DerbyTenSevenDialect";
		}
		return null;
	}

	public boolean isOverwrite() {
		return this.overwrite;
	}

	public Properties getOverwriteProperties() {
		Properties result = new Properties();

		for (Enumeration<?> keys = properties.keys(); keys.hasMoreElements();) {
			String k = (String) keys.nextElement();
			// Only keys with the "hibernate." prefix are returned, so control keys such as
			// OVERWRITE_PROPERTY stay out.
			if (k.startsWith("hibernate.")) {
				result.setProperty(k, properties.getProperty(k));
			}

		}

		return result;
	}

	public int getFetchLimit() {
		return this.fetchLimit;
	}

}
