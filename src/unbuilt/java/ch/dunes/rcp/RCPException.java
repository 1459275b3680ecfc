package ch.dunes.rcp;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class RCPException extends Exception {
    private int errorCode = UNKNOWN_EXCEPTION;

    private String fileSource = null;

    private String protocol = null;

    private String hostName = null;

    private static final String baseErrorCode = "10";

    /** =============== Error Code ================= */
    /** Error code begin by the code 'baseErrorCode' */

    //------------------------------------------------------------------------------
    // Error for authentication
    //------------------------------------------------------------------------------
    /** Error code 530 = Access denied */
    public static final transient int ERROR_BAD_LOGIN = 530;

    /** Error code = no such protocol */
    public static final transient int ERROR_NO_SUCH_PROTOCOL = 900;

    //----------------------------------------------------------
    // File access
    //----------------------------------------------------------

    /** Error code = unable to create the file (permission) */
    public static final transient int ERROR_UNABLE_TO_CREATE_FILE = 901;

    /** Error code = file not found */
    public static final transient int ERROR_FILE_NOT_FOUND = 902;
    
    /** Error code = file unreadable */
    public static final transient int ERROR_FILE_UNREADABLE = 910;

    /** Error code = cannot get file info */
    public static final transient int ERROR_CANNOT_GET_FILE_INFO = 911;

    /** Error code = cannot delete file */
    public static final transient int ERROR_CANNOT_DELETE_FILE = 920;
    //------------------------------------------------------------------------------
    // GENERAL PROBLEM
    //------------------------------------------------------------------------------

    /** Error code = unable to copy the file */
    public static final transient int ERROR_UNABLE_TO_COPY_FILE = 930;

    /** Error code = max startups excéded */
    public static final transient int ERROR_MAX_STARTUPS_EXCEDED = 931;

    //------------------------------------------------------------------------------
    // GENERAL PROBLEM
    //------------------------------------------------------------------------------
    // unable to init protocol
    public static final transient int ERROR_CANNOT_INIT_PROTOCOL = 990;

    // unable to connect to host
    public static final transient int ERROR_CANNOT_CONNECT = 980;
    //------------------------------------------------------------------------------
    // Transfert ( arrêt du transfert )
    //------------------------------------------------------------------------------

    /** Error code = unable to open connection */
    public static final transient int ERROR_CANNOT_OPEN_CONNECTION = 801;

    /** Error code = too many connections */
    public static final transient int ERROR_TOO_MANY_CONNECTION = 802;

    /** Error code = unable to send datas */
    public static final transient int ERROR_CANNOT_SEND_DATAS = 803;
    
    /** Error code when the server has closed the connection**/
    public static final transient int ERROR_CONNECTION_CLOSED_BY_SERVER = 810;
    
    /** Error code unknown */
    public static final transient int UNKNOWN_EXCEPTION = 0;
 

    private static final long serialVersionUID = 1L;

    
    /**
     * Creates a <code>RCPException</code> instance.
     * 
     * @param protocol
     *            The protocol
     * @param source
     *            The source of the error
     * @param error
     *            The error code
     */
    public RCPException(CmdProtocol protocol, String source, int error) {
        // Without a destination, the host name falls back to "UnknownHost".
        if (protocol.destination != null) {
            hostName = protocol.destination.getHostName();
        } else {
            hostName = "UnknownHost";
        }
        this.protocol = protocol.name;
        fileSource = source;
        errorCode = error;
    }

    /**
     * Creates a <code>RCPException</code> instance.
     * 
     * @param protocol
     *            The protocol
     * @param source
     *            The source of the error
     * @param error
     *            The error code
     */
    public RCPException(String protocol, String source, int error) {
        try {
            // This constructor reports the local host's name, not a remote one.
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            hostName = "UnknownHost";
        }
        fileSource = source;
        errorCode = error;
        this.protocol = protocol;
    }

    /**
     * Returns the error text.
     * 
     * @return The error text
     */
    public String getErrorValue() {
        String value = "" + errorCode;
        // The code is padded to 6 - 2 = 4 digits after the "10" prefix. For example, code 530
        // gives "100530" and 0 gives "100000". Codes with more than 4 digits are not truncated.
        while (value.length() < 6 - baseErrorCode.length()) {
            value = "0" + value;
        }
        return baseErrorCode + value;
    }

    /**
     * Returns the error text.
     * 
     * @return The error text
     */
    public String getMessage() {
        // The message is only the formatted code. The file source and host are not included.
        return getErrorValue();
    }

    /**
     * Returns the error code.
     * 
     * @return The error code [ <code>int</code> ]
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the file source
     * 
     * @return The file source
     */
    public String getFileSource() {
        return fileSource;
    }
}
