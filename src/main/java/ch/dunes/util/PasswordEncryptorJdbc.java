/*
 * readKey and writeKey each fetch the connection, run one prepared statement against the row whose
 * id is KEY_ID, and commit. Any SQLException or DatasourceException leads to a quiet rollback and
 * comes back as an IOException that carries the reason.
 */
package ch.dunes.util;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.jdbc.DatasourceConnection;
import ch.dunes.util.jdbc.DatasourceException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the password encryptor key in the database, in table VMO_PasswordEncryptor.
 * The key is kept as raw bytes, as PasswordEncryptorFileSystem keeps it in its file. Every method
 * ends its own transaction; the connection stays open for the caller to close.
 */
public class PasswordEncryptorJdbc {

	private static final Logger log = LoggerFactory.getLogger(PasswordEncryptorJdbc.class);

	/**
	 * The id of the row holding the key
	 */
	private static final String KEY_ID = "password-encryptor";

	private final DatasourceConnection dsConnection;

	/**
	 * @param aDsConnection
	 *            connection to the database holding the key
	 */
	public PasswordEncryptorJdbc(DatasourceConnection aDsConnection) {
		this.dsConnection = aDsConnection;
	}

	/**
	 * Reads the key from the database.
	 *
	 * @return the key, or null when none is stored
	 * @throws IOException
	 *             when the database cannot be read
	 */
	public byte[] readKey() throws IOException {
		Connection con = null;
		try {
			con = this.dsConnection.getConnection();
			byte[] key = null;
			try (PreparedStatement statement = con.prepareStatement("SELECT content FROM VMO_PasswordEncryptor WHERE id = ?")) {
				statement.setString(1, KEY_ID);
				try (ResultSet rs = statement.executeQuery()) {
					if (rs.next()) {
						// Only the first matching row is read; when there is none, key stays null,
						// which tells the caller that no key is stored.
						key = rs.getBytes(1);
					}
				}
			}
			// Committed even after a plain read, so the call leaves no transaction open on the
			// caller's connection.
			con.commit();
			return key;
		} catch (SQLException | DatasourceException e) {
			// con is still null when getConnection itself failed, and rollback then does nothing.
			rollback(con);
			throw new IOException("Cannot read password encryptor key. Reason: (" + e.getMessage() + ").", e);
		}
	}

	/**
	 * Stores the key in the database and commits. Fails when a key is stored already.
	 *
	 * @param key
	 *            the key to store
	 * @throws IOException
	 *             when the key cannot be stored
	 */
	public void writeKey(byte[] key) throws IOException {
		Connection con = null;
		try {
			con = this.dsConnection.getConnection();
			try (PreparedStatement statement = con.prepareStatement("INSERT INTO VMO_PasswordEncryptor (id, content) VALUES (?, ?)")) {
				statement.setString(1, KEY_ID);
				statement.setBytes(2, key);
				statement.executeUpdate();
			}
			con.commit();
			log.info("Password encryptor key was stored to the database.");
		} catch (SQLException | DatasourceException e) {
			rollback(con);
			throw new IOException("Cannot store password encryptor key. Reason: (" + e.getMessage() + ").", e);
		}
	}

	/**
	 * Rollback errors are ignored, so the caller gets the original failure rather than the
	 * rollback's.
	 */
	private void rollback(Connection con) {
		if (con != null) {
			try {
				con.rollback();
			} catch (SQLException e) {
				IgnoredException.ignore(e);
			}
		}
	}
}
