/*
 * Stores keystore bytes in the VMO_Keystore table, one row per keystore, selected by an id and a
 * name. These start as the package-signing defaults and can be changed with setSelector. Each
 * method runs one statement on the shared connection, then commits on success or rolls back on
 * failure, so reads also end their transaction. saveKeyStore inserts when no row has the id and
 * otherwise updates, optionally only while the stored checksum still matches the one the caller
 * read through getKeyStoreVersion. Most lookups turn failures into false, null or an empty list,
 * while load, save and delete raise exceptions.
 */
package ch.dunes.crypto.jdbc;

import ch.dunes.crypto.ChecksumMismatchException;
import ch.dunes.crypto.KeyStoreDatasource;
import ch.dunes.log.IgnoredException;
import ch.dunes.util.jdbc.DatasourceConnection;
import ch.dunes.util.jdbc.DatasourceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcKeystore implements KeyStoreDatasource {
	private final Logger log = LoggerFactory.getLogger(JdbcKeystore.class);
	/**
	 * The id of the keystore entry for package signing
	 */
	public static final String PACKAGE_SIGNING_KEYSTORE_ID = "keystore-id";
	/**
	 * The name of the keystore entry for package signing
	 */
	public static final String PACKAGE_SIGNING_KEYSTORE_NAME = "Dunes";

	/**
	 * getConnection is called separately for prepare, commit and rollback, so those steps share
	 * one transaction only if it returns the same connection each time.
	 */
	private DatasourceConnection dsConnection = null;
	/**
	 * The current keystore id
	 */
	private String keystoreId = null;
	/**
	 * The current keystore name
	 */
	private String keystoreName = null;

	/**
	 * @param aDsConnection
	 *            connection to the database holding the keystores
	 */
	public JdbcKeystore(final DatasourceConnection aDsConnection) {
		this.dsConnection = aDsConnection;
		// Until setSelector is called, every query targets the package-signing keystore.
		this.keystoreId = PACKAGE_SIGNING_KEYSTORE_ID;
		this.keystoreName = PACKAGE_SIGNING_KEYSTORE_NAME;
	}

	@Override
	public void deleteKeystore() {
		PreparedStatement statement = null;

		try {
			// SQL stmt:
			// DELETE FROM VMO_Keystore where id = ?
			statement = this.dsConnection.getConnection().prepareStatement("DELETE FROM VMO_Keystore where id = ?");
			// Only the id is matched; an absent id affects no rows and still commits without
			// error.
			statement.setString(1, this.keystoreId);
			statement.executeUpdate();
			this.dsConnection.getConnection().commit();
		} catch (final Exception ex) {
			try {
				this.dsConnection.getConnection().rollback();
			} catch (final Exception exIgnore) {
				IgnoredException.ignore(exIgnore);
			}
			// A failure is rolled back and rethrown unchecked, unlike the lookups that return
			// defaults.
			throw new RuntimeException("Unable to delete keystore", ex);
		} finally {
			closeStatement(statement);
		}
	}

	@Override
	public boolean keystoreNameExists() {
		// SQL stmt:
		// "SELECT COUNT(*) FROM VMO_Keystore where name = ?"
		return keystoreExists("SELECT COUNT(*) FROM VMO_Keystore where name = ?", this.keystoreName);
	}

	@Override
	public List<KeyStoreDatasource.Metadata> listKeystores() {
		PreparedStatement statement = null;
		ResultSet rs = null;
		final List<KeyStoreDatasource.Metadata> ret = new ArrayList<KeyStoreDatasource.Metadata>();

		try {
			// SQL stmt:
			// "SELECT id, name FROM VMO_Keystore"
			statement = this.dsConnection.getConnection().prepareStatement("SELECT id, name FROM VMO_Keystore");
			boolean result = statement.execute();

			if (result) {
				rs = statement.getResultSet();

				while (rs.next()) {
					ret.add(new KeyStoreDatasource.Metadata(rs.getString(1), rs.getString(2)));
				}
			}
			this.dsConnection.getConnection().commit();
		} catch (final Exception ex) {
			try {
				// On failure the method rolls back and returns whatever rows were already
				// collected, possibly none, without logging or rethrowing.
				this.dsConnection.getConnection().rollback();
			} catch (final Exception exIgnore) {
				IgnoredException.ignore(exIgnore);
			}
		} finally {
			closeResultSet(rs);
			closeStatement(statement);
		}

		return ret;
	}

	@Override
	public void setSelector(String... selector) {
		Validate.notNull(selector, "Must provide keystore id and name. Parameter is null");
		Validate.notEmpty(selector, "Must provide keystore id and name. Parameter is empty");
		Validate.noNullElements(selector, "Must provide keystore id and name. null element in array");
		// The array must hold exactly two non-null strings, id first and then name;
		// setSelector("a") fails on this check.
		Validate.isTrue(selector.length == 2, "Must provide exactly two parameters");
		this.keystoreId = selector[0];
		// The selection applies to every later call on this instance.
		this.keystoreName = selector[1];
	}

	@Override
	public KeyStoreDatasource.Keystore loadKeyStore() throws IOException {
		KeyStoreDatasource.Keystore ret = null;
		PreparedStatement statement = null;
		ResultSet rs = null;

		try {
			// SQL stmt:
			// "SELECT content, checksum FROM VMO_Keystore where id = ?"
			statement = this.dsConnection.getConnection().prepareStatement("SELECT content, checksum FROM VMO_Keystore where id = ?");
			statement.setString(1, this.keystoreId);

			boolean result = statement.execute();
			if (result) {
				rs = statement.getResultSet();

				// Only the first matching row is read; with no row the method returns null instead
				// of throwing.
				if (rs.next()) {
					// The checksum comes back with the content, so the caller can pass it to
					// saveKeyStore as originalChecksum.
					ret = new KeyStoreDatasource.Keystore(getBytes(rs, 1), rs.getString(2));
				}
			}

			this.dsConnection.getConnection().commit();
		} catch (final Exception ex) {
			try {
				this.dsConnection.getConnection().rollback();
			} catch (final Exception exIgnore) {
				IgnoredException.ignore(exIgnore);
			}

			ret = null;
			this.log.warn("Unable to load keystore", ex);
			// The cause is only logged; it is not attached to the thrown IOException.
			throw new IOException("Unable to load keystore");
		} finally {
			closeResultSet(rs);
			closeStatement(statement);
		}
		return ret;
	}
    /**
     * Copies the column's binary stream into memory in 10 KiB chunks. A NULL column gives a null
     * stream, and loadKeyStore turns the resulting NullPointerException into IOException.
     */
    private byte[] getBytes(final ResultSet rs, final int idx) throws SQLException, IOException {
        final InputStream in = rs.getBinaryStream(idx);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[10 * 1024];
        int b;
        while ((b = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, b);
        }
        return out.toByteArray();
    }

	@Override
	public void saveKeyStore(byte[] data) throws IOException {
		try {
			// With both checksums null, the insert or unconditional update path runs and the row's
			// checksum column becomes NULL.
			saveKeyStore(data, null, null);
		} catch (ChecksumMismatchException e) {
			log.error("System error. This exception should not be thrown here", e);
		}
	}
	@Override
	public void saveKeyStore(byte[] data, String originalChecksum, String currentChecksum) throws IOException, ChecksumMismatchException {
		boolean success = false;
		PreparedStatement statement = null;

		try {
			int result = -1;
			// keyStoreExists runs and commits its own query first; a failed check reads as false
			// and sends the save down the insert path.
			if (keyStoreExists()==false) {
				// INSERT INTO VMO_Keystore (id, name, content, checksum)
				// VALUES (?, ?, ?, ?)
				statement = this.dsConnection.getConnection().prepareStatement("INSERT INTO VMO_Keystore (id, name, content, checksum) VALUES (?, ?, ?, ?)");
				statement.setString(1, this.keystoreId);
				statement.setString(2, this.keystoreName);
				// A null data array fails on data.length, and the RuntimeException catch turns
				// that into IOException.
				statement.setBinaryStream(3, new ByteArrayInputStream(data), data.length);
				statement.setString(4, currentChecksum);
				result = statement.executeUpdate();
			} else {
				// Without an expected checksum, the row is overwritten whatever its current
				// checksum is.
				if (originalChecksum==null) {
					// UPDATE VMO_Keystore
					// SET content = ?, checksum = ?
					// WHERE id = ?
					statement = this.dsConnection.getConnection().prepareStatement("UPDATE VMO_Keystore SET content = ?, checksum = ? WHERE id = ?");
					statement.setBinaryStream(1, new ByteArrayInputStream(data), data.length);
					statement.setString(2, currentChecksum);
					statement.setString(3, this.keystoreId);
					result = statement.executeUpdate();
				} else {
					// UPDATE VMO_Keystore
					// SET content = ?, checksum = ?
					// WHERE id = ? and checksum = ?
					statement = this.dsConnection.getConnection().prepareStatement("UPDATE VMO_Keystore SET content = ?, checksum = ? WHERE id = ? and checksum = ?");
					statement.setBinaryStream(1, new ByteArrayInputStream(data), data.length);
					statement.setString(2, currentChecksum);
					statement.setString(3, this.keystoreId);
					// The checksum condition makes this a compare-and-set: if another writer
					// changed the row after the caller read checksum "a", the stored value differs
					// and no row matches.
					statement.setString(4, originalChecksum);
					result = statement.executeUpdate();
					// Any count other than one, such as 0 after a concurrent change, leaves
					// success false, so the finally block rolls back before the mismatch reaches
					// the caller.
					if (result!=1) {
						success = false;
						throw new ChecksumMismatchException(String.format("Can not update keystore %s with id %s and expected checksum %s%nAffected %d records, expected 1", this.keystoreName, this.keystoreId, originalChecksum, result));
					}
				}
			}

			success = true;

			// On the insert and plain update paths, a count other than one is only logged; the
			// change is rolled back, yet the method returns normally.
			if (result != 1) {
				success = false;
				this.log.error(String.format("Can not save/update keystore %s with id %s", this.keystoreName, this.keystoreId));
			}
		} catch (SQLException | DatasourceException | RuntimeException ex) {
			success = false;
			this.log.warn("Unable to save keystore", ex);
			// The cause is logged but not chained onto the IOException.
			throw new IOException("Unable to save keystore");
		} finally {
			// The statement is closed before the commit or rollback.
			closeStatement(statement);

			boolean failed = false;

			if (success) {
				try {
					this.dsConnection.getConnection().commit();
				} catch (Exception ex) {
					this.log.warn("Unable to save keystore (commit failed)", ex);
					failed = true;
				}
			} else {
				try {
					this.dsConnection.getConnection().rollback();
				} catch (Exception ex) {
					// A failed rollback is logged at debug level only and raises nothing.
					this.log.debug("Unable to rollback keystore changes", ex);
				}
			}

			// failed can only be set when success was true, so this throw never replaces an
			// exception already leaving the try block.
			if (failed) {
				throw new IOException("Unable to save keystore (commit failed)");
			}
		}
	}

	@Override
	public boolean keyStoreExists() {
		// SQL stmt:
		// "SELECT COUNT(*) FROM VMO_Keystore where id = ?"
		return keystoreExists("SELECT COUNT(*) FROM VMO_Keystore where id = ?", this.keystoreId);
	}

	@Override
	public String getKeyStoreName() {
		PreparedStatement statement = null;
		ResultSet rs = null;
		String name = null;

		try {
			// SQL stmt:
			// "SELECT name FROM VMO_Keystore where id = ?"
			statement = this.dsConnection.getConnection().prepareStatement("SELECT name FROM VMO_Keystore where id = ?");
			statement.setString(1, this.keystoreId);
			boolean result = statement.execute();
			if (result) {
				rs = statement.getResultSet();

				if (rs.next()) {
					// Returns null both when no row has the id and when the query fails.
					name = rs.getString(1);
				}
			}
			this.dsConnection.getConnection().commit();
		} catch (final Exception ex) {
			try {
				this.dsConnection.getConnection().rollback();
			} catch (final Exception exIgnore) {
				IgnoredException.ignore(exIgnore);
			}

			this.log.warn("Unable to get keystore name", ex);
		} finally {
			closeResultSet(rs);
			closeStatement(statement);
		}

		return name;
	}

    /**
     * Returns the checksum stored with the row, which works as the version token for the
     * checksum-guarded update in saveKeyStore. Despite the throws clause, a failure is logged and
     * gives null.
     */
    @Override public String getKeyStoreVersion() throws IOException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        String checksum = null;
    
        try {
            // SQL stmt:
            // "SELECT checksum FROM VMO_Keystore where id = ?"
            statement = this.dsConnection.getConnection().prepareStatement("SELECT checksum FROM VMO_Keystore where id = ?");
            statement.setString(1, this.keystoreId);
            boolean result = statement.execute();
            if (result) {
                rs = statement.getResultSet();
    
                if (rs.next()) {
                    checksum = rs.getString(1);
                }
            }
            this.dsConnection.getConnection().commit();
        } catch (final Exception ex) {
            try {
                this.dsConnection.getConnection().rollback();
            } catch (final Exception exIgnore) {
                IgnoredException.ignore(exIgnore);
            }
    
            this.log.warn("Unable to get keystore name", ex);
        } finally {
            closeResultSet(rs);
            closeStatement(statement);
        }
    
        return checksum;
    }
    
	/**
	 * Return true if the given key store exists
	 * 
	 * @param sql
	 *            the sql statement
	 * @param param
	 *            the key store id to check the existence
	 * @return true if the keystore exists
	 */
	private boolean keystoreExists(final String sql, final String param) {
		PreparedStatement statement = null;
		ResultSet rs = null;
		boolean keystoreExists = false;

		try {
			// sql must contain exactly one parameter placeholder, which receives param.
			statement = this.dsConnection.getConnection().prepareStatement(sql);
			statement.setString(1, param);
			boolean result = statement.execute();
			if (result) {
				rs = statement.getResultSet();

				if (rs.next()) {
					int count = rs.getInt(1);
					// COUNT(*) without grouping yields exactly one row, so existence is simply a
					// count above zero.
					keystoreExists = (count > 0);
				}
			}
			this.dsConnection.getConnection().commit();
		} catch (final Exception ex) {
			try {
				this.dsConnection.getConnection().rollback();
			} catch (final Exception exIgnore) {
				IgnoredException.ignore(exIgnore);
			}
			// A failed query reports false, which looks the same as a missing row.
			keystoreExists = false;
			this.log.warn("Unable to check keystore existence", ex);
		} finally {
			closeResultSet(rs);
			closeStatement(statement);
		}

		return keystoreExists;
	}

	/**
	 * Accepts null and swallows close errors, so finally blocks can call it without hiding the
	 * exception that led there.
	 */
	private void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception ex) {
				IgnoredException.ignore(ex);
			}
		}
	}

	/**
	 * Same contract as closeResultSet, for statements.
	 */
	private void closeStatement(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (Exception ex) {
				IgnoredException.ignore(ex);
			}
		}
	}
}
