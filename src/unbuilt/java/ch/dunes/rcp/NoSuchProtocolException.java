/*
 * Thrown by CmdHandlerFactory when a protocol name cannot yield a CmdHandler instance.
 */
package ch.dunes.rcp;

public class NoSuchProtocolException extends Exception {

    public NoSuchProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public NoSuchProtocolException(String message) {
        super(message);
    }
}
