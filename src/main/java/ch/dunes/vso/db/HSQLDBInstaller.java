/*
 * Supplies the connection that GenericDBInstaller installs the schema through. It opens the
 * connection with DriverManager from the URL, user and password fixed at construction, merged with
 * the caller's driver properties.
 */
package ch.dunes.vso.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Installs the schema through a JDBC URL, user and password. The driver for the URL must be
 * known to DriverManager (the embedded Derby driver registers itself).
 */
public class HSQLDBInstaller extends GenericDBInstaller {

	private final String url;
	private final String user;
	private final String password;

	/**
	 * @param url
	 *            JDBC URL of the database
	 * @param user
	 *            database user, may be null
	 * @param password
	 *            database password, may be null
	 */
	public HSQLDBInstaller(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	@Override
	protected Connection openConnection(Properties props) throws SQLException {
		// The given properties go to the driver too; user and password are set as
		// DriverManager.getConnection(url, user, password) sets them.
		Properties info = new Properties();
		// The caller's properties are copied first, so the stored user and password set below
		// replace any keys of the same name.
		info.putAll(props);
		// A null user or password leaves any value from the caller's properties in place.
		if (user != null) {
			info.setProperty("user", user);
		}
		if (password != null) {
			info.setProperty("password", password);
		}
		return DriverManager.getConnection(url, info);
	}
}
