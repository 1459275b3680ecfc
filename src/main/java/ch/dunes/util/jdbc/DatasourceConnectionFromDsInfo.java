package ch.dunes.util.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Datasource connection built from a DatasourceInformation.
 */
public class DatasourceConnectionFromDsInfo extends DatasourceConnection {
	final private DatasourceInformation dsInfo;

	/**
	 * @param aDsInfo
	 */
	public DatasourceConnectionFromDsInfo(DatasourceInformation aDsInfo) {
		this.dsInfo = aDsInfo;
	}

	/**
	 * Returns an connection with autocommit equal false.
	 * 
	 * @return a connection to the database or null.
	 */
	@Override
	public Connection connect() throws DatasourceException {
		Connection con = newConnectionFromDriver();
		if (con != null) {
			try {
				// Records the connection's original auto-commit setting before switching it off.
				setAutoCommit(con.getAutoCommit());
				con.setAutoCommit(false);
			} catch (SQLException e) {
				throw new DatasourceException(e);

			}
		}
		return con;
	}

	/**
	 * Returns a brand new connection to the Datasource from the datasource
	 * configuration.
	 * 
	 * @return
	 */
	private Connection newConnectionFromDriver() throws DatasourceException {
		// Driver and URL are required; user and password may be null.
		if (dsInfo != null && dsInfo.getDriver() != null && dsInfo.getUrl() != null) {
			try {
				// first we load the driver if ever it had not been previously
				// and
				// we create an instance of the Driver Class
				// (DriverManager requires it to be loaded)
				Class.forName(dsInfo.getDriver()).getDeclaredConstructor().newInstance();

				// Any failure, including an unknown driver class, reaches the caller as a
				// DatasourceException.
				return DriverManager.getConnection(dsInfo.getUrl(), dsInfo.getUser(), dsInfo.getPassword());

			} catch (Exception ex) {
				throw new DatasourceException(ex);
			}
		} else
			throw new DatasourceException("Missing/incomplete datasource configuration.");
	}
}
