package ch.dunes.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Permet de lire un fichier de configuration.
 * <p>La classe ne retient que les lignes de notation "<code>id_var= id_val</code>" et les 
 * range dans un HashTable . La méthode {@link #dictionary()} retourne le HashTable
 * résultant.
 * <br>Les lignes qui sont notées par le caractère '<code>#</code>' sont ignorées et par conséquant absentes
 * du HashTable.
 * <br>Par exemple le fichier suivant:
 * <br><pre>
 * #Sentence format
 * #Use double quotes ("") and no carriage return to notify a sentence.
 * #Put the ASCII code of any special character, otherwise the machine doesn't interpret it, example: use space (&amp;32) in a chain
 * #Example: welcome + space = welcome &amp;32 
 * Message_00=Prenez un sous marin jaune !
 * Message_01=Idole des jeunes
 * root=/usr/local/apache
 * </pre>
 * donne un dictionnary avec comme contenu comme paires de clés:valeurs
 * <pre>
 * Message_00 = Prenez un sous marin jaune
 * Message_01 = Idole des jeunes
 * root = /usr/local/apache
 * </pre>
 */
public class ConfigurationFileReader {

	/**
	 * Stays null when the no-argument constructor is used, and then nothing is ever loaded.
	 */
	protected File filePath = null; // file path
    
    /**
     * Properties a les valeurs du fichier de configuration
     */
    protected Properties properties = new Properties();

    
    /** Initializes the FileReader
     */
    public ConfigurationFileReader(){
    }

    /** Initializes the FileReader
     * @param aPath is the configuration file to read
     */
    public ConfigurationFileReader(File aPath) {
    	this();
    	
    	// With a null path nothing is read, and dictionary() stays empty.
    	if (aPath != null) {
    		this.filePath = aPath;
    		readFile();
    	} 	
    }

    /**
     * @return L'instance Properties des propriétées lues.
     */
    public Dictionary dictionary(){
		return properties;
    }
	
	/**
	 * Donne la valeur de <code>key</code>
	 * @param key une clé du fichier de configuration
	 * @return la valeur associée, ou null si aucun fichier n'a été lu
	 */
	public String get(String key){
		if (dictionary() == null)
			return null;
		return (String) dictionary().get(key);
	}
	
	
	/**
	 * Ajoute une association key:value
	 * @param key la clé en String
	 * @param value la valeur  en String
	 * @note il est à noter que si dans le fichier existe déjà la clé
	 * le nouvelle valeur est assignée à celle-ci.
	 */
	public void put(String key, String value){
		if (dictionary() != null){
			dictionary().put(key, value);
		}
	}

	/**
		 *
		 * @return L'énumeration des clés
		 */
	public Enumeration getKeysEnumeration(){
		return dictionary().keys();
	}
	
	
	
	/**
	 * Fonction Main d'exemple
	 * 
	 */
	public static void main(String[] args) {
	    Dictionary                  result = null;
	    Enumeration                 myEnum = null;
	    // Loads a fixed example path and prints every key and its value.
	    ConfigurationFileReader     newReader = new ConfigurationFileReader(new File("C:\\Temp\\Test.conf"));
	
	    result = newReader.dictionary();
	    myEnum = result.keys();
	    String key;
	    while (myEnum.hasMoreElements()) {
	        key = (String) myEnum.nextElement();
	        System.out.println(key + " = " + result.get(key));
	    }
	System.out.println("RESULT :\n" +newReader.dictionary());
	}
	
	//*************************************************************/
	//*	                private methods
	//*************************************************************/
	/** Reads the file to make the dictionary
	 * The reader reads the line that has this syntax :<br>
	 * <code>id_var= id_val</code><br>
	 * and ignores the line that's denoted with the carcter (#), then it stores the pair (id_var, id_val) to 
	 * a {@link Dictionary}.
	 */
	private void readFile(){
	    loadFile(filePath);
	}
	
	
	
	/** Loads the file
	 * @param aFile is the concerned file
	 */
	protected void loadFile(File aFile){

		FileInputStream inputStream = null;
		try{
			 	//load a properties file
            if (aFile.exists()) {
                inputStream = new FileInputStream (aFile);
                properties = new Properties();
			 	// Properties.load applies the standard properties syntax: lines starting with # or
			 	// ! are skipped, and a repeated key keeps its last value.
			 	properties.load (inputStream);
            }//if
            else {
                System.out.println("Cannot find file" + filePath);
            }//else
		}//try
		catch (IOException e){
			// Errors are only printed, not thrown.
			System.out.println("Error while reading file " + filePath 
                                + " Reason " + e );
		}// end catch()
		finally {
			IOUtils.closeQuietly(inputStream);
		}
	} //end method loadFile
}//end class
