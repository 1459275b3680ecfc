package ch.dunes.util.jdbc;

import java.sql.Connection;

/** Parent class for DatasourceConnection.
 * Will provide a JDBC connection for read and write operation on the DB.
 *
 */
public abstract class DatasourceConnection
{

    // /////////////////////////////////////////////////////
    // //////////////////////////// Attributes
    // /////////////////////////////////////////////////////
    /**
     * current Connection
     */
    private Connection connection;

    /**
     * autoCommit property to set for a connection
     */
    private boolean isAutoCommit;

    // /////////////////////////////////////////////////////
    // //////////////////////////// Connection Access
    // /////////////////////////////////////////////////////
    /**
     * Returns active Connection to the Database, in case the Connection is not
     * established, it will be created.
     * 
     * @return Returns <code>Connection</code> to the Database
     * @throws DatasourceException
     *             Is thrown in case an error occurs.
     */
    public Connection getConnection()
        throws DatasourceException
    {
        // When there is no connection yet, isValid() gets false from the failed metadata call, so
        // the first call always goes through connect().
        if (!isValid())
        {
            // Any stale connection held here is dropped without close(), so close() only ever
            // closes the newest one.
            connection = connect();
        }
        return connection;
    }

    // /////////////////////////////////////////////////////
    // //////////////////////////// Getter/Setter
    // /////////////////////////////////////////////////////
    /**
     * @return Returns the autoCommit.
     */
    public boolean isAutoCommit()
    {
        return isAutoCommit;
    }

    /**
     * @param autoCommit
     *            The autoCommit to set.
     */
    public void setAutoCommit(boolean autoCommit)
    {
        isAutoCommit = autoCommit;
    }

    // /////////////////////////////////////////////////////
    // //////////////////////////// Abstract Methods
    // /////////////////////////////////////////////////////
    public abstract Connection connect()
        throws DatasourceException;

    // /////////////////////////////////////////////////////
    // //////////////////////////// Public Methods
    // /////////////////////////////////////////////////////
    /**
     * Closes the connection to the DB.
     */
    public void close()
    {
        if (connection != null)
        {
            try
            {
                // Puts back the auto-commit mode saved by the subclass before closing, so a pooled
                // physical connection is handed back in its first mode.
                connection.setAutoCommit(isAutoCommit);
                connection.close();
                // Stays set when setAutoCommit or close throws, so the failed connection is kept
                // until the next getConnection() replaces it.
                connection = null;
            }
            catch (Exception ex)
            {
                // errors on close are ignored
            }
        }
    }

    /**
     * @return true if the current connection is usable, false otherwise
     */
    public boolean isValid()
    {
        try
        {
            // A cheap call that throws on a null or closed connection; any exception, even a
            // NullPointerException, means "not usable".
            connection.getMetaData();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

}
