package ch.dunes.crypto.jdbc;

import ch.dunes.crypto.KeyStoreDatasource;
import ch.dunes.util.jdbc.DatasourceConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Implémentatino d'un {@link KeyStoreDatasource} pour JDBC.
 */
public class JdbcKeystore implements KeyStoreDatasource {
	/**
	 * Failures are logged here at full detail, while the IOException thrown to callers only
	 * carries a short message.
	 */
	private Logger log = Logger.getLogger(getClass().getName());

	private DatasourceConnection dsConnection = null;

	/**
	 * Crée un nouveau {@link KeyStoreDatasource} JDBC.
	 * 
	 * @param aDsConnection la connection JDBC.
	 * @see DatasourceConnection
	 */	
	public JdbcKeystore(DatasourceConnection aDsConnection) {		
		this.dsConnection = aDsConnection;		
	}

	/**
	 * @see KeyStoreDatasource#loadKeyStore()
	 */
	public byte[] loadKeyStore() throws IOException {
		byte[] retKeyStore = null;

		PreparedStatement statement = null;
		ResultSet rs = null;

		try {
			// on récupère le contenu du keystore
			statement = dsConnection.getConnection().prepareStatement("SELECT content FROM VMO_Keystore");
			boolean result = statement.execute();
			if (result) {
				rs = statement.getResultSet();
				// il n'y a a priori qu'une ligne 
				if (rs.next()) {
					InputStream in = rs.getBinaryStream(1);	
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[10240];
					int b;
					// The loop stops only on end of stream; a read of zero bytes just goes round
					// again.
					while ((b = in.read(buffer, 0, 10240)) != -1) {
						out.write(buffer, 0, b);
					}				
					retKeyStore = out.toByteArray();
				}
			}
		} catch (Exception ex) {
			// Impossible de charger le keystore
			try {
				// The rollback clears the failed transaction so the shared connection can be used
				// again; a failure while rolling back is ignored.
				dsConnection.getConnection().rollback();
			} catch (Exception exIgnore) {
				// ignore
			}
			retKeyStore = null;
			log.warn("Unable to load keystore", ex);
			throw new IOException("Unable to load keystore");
		} finally {
			if (rs != null) {
				try { rs.close(); } catch (Exception ex) { /* ignore */ }
			}
			
			if (statement != null) {
				try { statement.close(); } catch (Exception ex) { /* ignore */ }
			}
		}
		
		// Returns null when the table has no row, without throwing.
		return retKeyStore;
	}
			
	/**
	 * @see KeyStoreDatasource#saveKeyStore(byte[])
	 */
	public void saveKeyStore(byte[] data) throws IOException {
		boolean success = false;
		
		PreparedStatement statement = null;
	
		try {
			// A failed existence check answers false, which sends this method to the INSERT
			// branch.
			if (!keyStoreExists()) {
				// pas encore créé
				statement = dsConnection.getConnection().prepareStatement(
					"INSERT INTO VMO_Keystore (id, name, content) VALUES ('keystore-id', 'Dunes', ?)");			
			} else {
				// le keystore existe déjà
				statement = dsConnection.getConnection().prepareStatement(
					"UPDATE VMO_Keystore SET content = ?");
			}
			
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			statement.setBinaryStream(1, in, data.length);
			
			statement.executeUpdate();
			success = true;
		} catch (Exception ex) {
			// Impossible de sauver le keystore
			success = false;
			log.warn("Unable to save keystore", ex);
			// The success flag is still false when this is thrown, so the finally block rolls
			// back.
			throw new IOException("Unable to save keystore");
		} finally {			
			if (statement != null) {
				try { statement.close(); } catch (Exception ex) { /* ignore */ }
			}
			
			// commit la transaction
			boolean failed = false;
			if (success) {
				try {
					// The commit happens only after the statement is closed, and a commit failure
					// is turned into its own IOException.
					dsConnection.getConnection().commit();
				} catch (Exception ex) {
					log.warn("Unable to save keystore (commit failed)", ex);
					failed = true;
				}
			} else {
				// annulle les changements sql
				try {
					dsConnection.getConnection().rollback();
				} catch (Exception ex) {
					log.debug("Unable to rollback keystore changes", ex);
					// ignore
				}
			}
			
			if (failed) {
				throw new IOException("Unable to save keystore (commit failed)");
			}
		}		
	}
	
	/**
	 * @see KeyStoreDatasource#keyStoreExists()
	 */
	public boolean keyStoreExists() {
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		boolean keystoreExists = false;
		
		try {		
			// on compte les keystores présents
			statement = dsConnection.getConnection().prepareStatement("SELECT COUNT(*) FROM VMO_Keystore");
			boolean result = statement.execute();
			if (result) {
				rs = statement.getResultSet();
				// il n'y a a priori qu'une ligne 
				if (rs.next()) {
					int count = rs.getInt(1);
					keystoreExists = count > 0;
				}
			}			
		} catch (Exception ex) {
			// Impossible de vérifier l'existence du keystore
			try {
				dsConnection.getConnection().rollback();
			} catch (Exception exIgnore) {
				// ignore
			}
			// Any database error is reported as "no keystore"; nothing is thrown to the caller.
			keystoreExists = false;
			log.warn("Unable to check keystore existence", ex);
		} finally {
			if (rs != null) {
				try { rs.close(); } catch (Exception ex) { /* ignore */ }
			}
			
			if (statement != null) {
				try { statement.close(); } catch (Exception ex) { /* ignore */ }
			}
		}
		
		return keystoreExists;		
	}
}
