package ch.dunes.io;

/**
 * Checked exception for a file that cannot be read; it carries only a message.
 */
public class CannotReadFileException extends Exception{

    /** Constructor
     */
    public CannotReadFileException(){
        super();
    }
    
    /** Initializes the Exception
     * @param s the detail message
     */
    public CannotReadFileException(String s){
        super(s);
    }
    

}
