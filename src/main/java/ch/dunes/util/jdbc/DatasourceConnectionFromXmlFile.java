package ch.dunes.util.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;

/** Provides the connection from the information of a datasource file.
 * 
 */
public class DatasourceConnectionFromXmlFile extends DatasourceConnection
{

    // /////////////////////////////////////////////////////
    // //////////////////////////// Attributes
    // /////////////////////////////////////////////////////
    private DatasourceInformation dsInfo;

    // /////////////////////////////////////////////////////
    // //////////////////////////// Constructors
    // /////////////////////////////////////////////////////
    /**
     * Creates a new <code>DatasourceConnectionFromXmlFile</code> object.
     * 
     * @param aDsInfo
     *            The datasource information used to connect
     */
    public DatasourceConnectionFromXmlFile(DatasourceInformation aDsInfo)
    {
        this.dsInfo = aDsInfo;
    }

    // /////////////////////////////////////////////////////
    // /////////////////// Public Methods
    // /////////////////////////////////////////////////////
    /**
     * Creates a JDBC Connection.
     * 
     * @return New JDBC Connection.
     * @throws DatasourceException
     *             Is thrown when a connection cannot obtained.
     */
    @Override
    public Connection connect()
        throws DatasourceException
    {
        try
        {
            // Get DB connection
            Class.forName(dsInfo.getDriver()).newInstance();

            Connection connection = DriverManager.getConnection(
                dsInfo.getUrl(), dsInfo.getUser(), dsInfo.getPassword());

            // Keeps the driver's default auto-commit so close() can restore it, then forces manual
            // commits for the work done on this connection.
            setAutoCommit(connection.getAutoCommit());
            connection.setAutoCommit(false);

            return connection;
        }
        catch (Exception ex)
        {
            throw new DatasourceException(ex);
        }
    }
}
