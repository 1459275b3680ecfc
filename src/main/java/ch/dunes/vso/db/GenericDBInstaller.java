/*
 * Reads the whole script into separate statements first, then runs them in order on one connection
 * from openConnection with auto-commit off, committing once at the end. A failing statement rolls
 * back the whole batch, and any IOException or SQLException is wrapped in a DatabaseException.
 */
package ch.dunes.vso.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs the database schema of this library from the SQL resource schema.sql beside this
 * class. Subclasses provide the connection to the database.
 */
public abstract class GenericDBInstaller {

	private static final Logger log = LoggerFactory.getLogger(GenericDBInstaller.class);

	/**
	 * The schema script: each statement ends with ';' at the end of a line, lines starting with
	 * "--" are comments.
	 */
	private static final String SCHEMA_RESOURCE = "schema.sql";

	/**
	 * Opens a connection to the database to install.
	 * 
	 * @param props
	 *            additional JDBC connection properties
	 * @return a new connection, closed by the caller
	 * @throws SQLException
	 */
	protected abstract Connection openConnection(Properties props) throws SQLException;

	/**
	 * Creates the schema in one transaction, so either all tables are created or none.
	 * 
	 * @param props
	 *            additional JDBC connection properties
	 * @throws DatabaseException
	 *             when the script cannot be read or a statement fails, for instance because a
	 *             table already exists
	 */
	public void installDB(Properties props) throws DatabaseException {
		try {
			List<String> statements = readStatements();
			// The resources close in reverse order, statement before connection, after the commit
			// or rollback.
			try (Connection con = openConnection(props); Statement statement = con.createStatement()) {
				// Auto-commit must be off before the first statement; otherwise each statement
				// would commit on its own and the rollback below could not undo them.
				con.setAutoCommit(false);
				try {
					for (String sql : statements) {
						statement.executeUpdate(sql);
					}
					con.commit();
				} catch (SQLException e) {
					con.rollback();
					throw e;
				}
			}
			log.info("Database schema installed.");
		} catch (IOException | SQLException e) {
			throw new DatabaseException("Unable to install the database schema. Reason: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the statements of the schema script, without the ending ';'
	 * @throws IOException
	 */
	private static List<String> readStatements() throws IOException {
		// Resolved relative to this class's package, since the name has no leading '/'.
		InputStream in = GenericDBInstaller.class.getResourceAsStream(SCHEMA_RESOURCE);
		if (in == null) {
			throw new IOException("Schema resource '" + SCHEMA_RESOURCE + "' not found");
		}
		List<String> statements = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Lines are trimmed first, so indented comment lines are skipped too; a "--" after
				// code on the same line is kept as part of the statement.
				if (line.isEmpty() || line.startsWith("--")) {
					continue;
				}
				// A statement may span lines, and earlier lines are joined with a space: "CREATE
				// TABLE t (" and "id INT);" become "CREATE TABLE t ( id INT)".
				if (line.endsWith(";")) {
					sql.append(line, 0, line.length() - 1);
					statements.add(sql.toString());
					sql.setLength(0);
				} else {
					sql.append(line).append(' ');
				}
			}
		}
		// Text after the last ';' is never added, so a final statement without ';' is dropped.
		return statements;
	}
}
