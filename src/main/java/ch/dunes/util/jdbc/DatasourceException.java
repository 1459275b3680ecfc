/*
 * A checked exception for a datasource connection that cannot be obtained, built from either a
 * message or a cause.
 */
package ch.dunes.util.jdbc;

/** Thrown when a connection to the datasource cannot be obtained.
 *
 */
public class DatasourceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DatasourceException(String message)
    {
        super(message);
    }

    public DatasourceException(Throwable cause)
    {
        super(cause);
    }
}
