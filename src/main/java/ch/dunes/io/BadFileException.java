package ch.dunes.io;

/**
 * Utilisée lorsque la lecture du fichier est incorrecte
 */
public class BadFileException extends Exception {
    
    public BadFileException() {
    }
    
    public BadFileException(String info) {
        super(info);
    } 

    /**
     * Creates the exception and does nothing else.
     */
    public static void main(String args[]) {
        new BadFileException();
    }
}
