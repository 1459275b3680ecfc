package ch.dunes.crypto;

import java.io.IOException;

/**
 * Interface pour les datasource de {@link KeyStore}.
 * <p>
 * Cette interface permet de définir des {@link KeyStore} non basés sur des
 * fichiers.
 * </p>
 */
public interface KeyStoreDatasource {
	/**
	 * Charge un {@link KeyStore} depuis la source de données.
	 * 
	 * @return un tableau d'octet contenant le contenu du {@link KeyStore}.
	 * 
	 * @throws IOException si une erreur survient lors du chargement.
	 */
	byte[] loadKeyStore() throws IOException;
	
	/**
	 * Sauve un {@link KeyStore} vers la source de données.
	 * 
	 * @param data le {@link KeyStore} sous forme binaire.
	 * 
	 * @throws IOException si une erreur survient lors de la sauvegarde.
	 */
	void saveKeyStore(byte[] data) throws IOException;
	
	/**
	 * Vérifie si un {@link KeyStore} existe.
	 * 
	 * @return {@code true} si un {@link KeyStore} existe, {@code false}
	 * sinon.
	 */
	boolean keyStoreExists();
}
