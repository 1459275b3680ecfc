package ch.dunes.crypto;

/**
 * Source des mots de passe de {@link KeyStore}.
 */
public interface KeyStorePasswordSource {
	/**
	 * La phrase de passe (pass phrase) à utiliser pour accéder au
	 * {@link KeyStore}.
	 * 
	 * @return le mot de passe.
	 */
	char[] getKeyStorePassPhrase();
}
