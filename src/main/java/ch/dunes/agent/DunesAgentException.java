/*
 * Carries a numeric error code alongside an optional message in a checked exception, so callers
 * can branch on getErrorCode() instead of parsing text. The constants group codes roughly by
 * range, such as the 60s for arguments, the 1000s for connecting, the 5000s for files and the
 * 10000s for VM disks and VMs. toString appends the code to the standard Throwable text.
 */
package ch.dunes.agent;

public class DunesAgentException extends Exception {
    private static final long serialVersionUID = 1L;
    public final static transient long ERROR_UNKNOWN = -1;
    public final static transient long ERROR_NOT_IMPLEMENTED = 1;
    public final static transient long ERROR_NOT_CONNECTED = 10;
    
    public final static transient long ERROR_MALFORMED_URI = 50;
    
    public final static transient long ERROR_BAD_ARGUMENT = 60;
    public final static transient long ERROR_NULL_ARGUMENT = 61;
    
    public final static transient long ERROR_REGISTER_NOT_OWNER = 100;
    public final static transient long ERROR_ALREADY_REGISTERED_WITH_ANOTHER_ID = 101;
    public final static transient long ERROR_UNREGISTER_IMPOSSIBLE_FILE_ACCESS_ERROR = 102;
    
    public final static transient long ERROR_CANNOT_CONNECT = 1000;
    public final static transient long ERROR_WRONG_AGENT_VERSION = 1001;
    
    public final static transient long ERROR_MONITOR_NOT_AVAILABLE = 2000;
    
    public final static transient long ERROR_FUNCTION_UNAVAILABLE_IN_AGENT = 3000;
    public final static transient long ERROR_NO_SUCH_CAPABILITY = 3001;
    public final static transient long ERROR_UNSUPPORTED_SERVICE = 3010;
    
    public final static transient long ERROR_UNABLE_TO_PERFORM_ACTION = 3100;

    public final static transient long ERROR_OBJECT_NOT_FOUND_IN_MODEL = 4001;
    
    public final static transient long ERROR_UNABLE_TO_DELETE_FILE = 5000;
    public final static transient long ERROR_UNABLE_TO_CREATE_FILE = 5001;
    
    public final static transient long ERROR_UNABLE_TO_CREATE_VM_DISK = 10000;
    public final static transient long ERROR_UNABLE_TO_DELETE_VM_DISK = 10001;
    public final static transient long ERROR_UNABLE_TO_EXTENDS_VM_DISK = 10010;
    public final static transient long ERROR_UNABLE_TO_EXTENDS_VM_DISK_BAD_SIZE = 10011;
    public final static transient long ERROR_UNABLE_TO_DEFRAGMENT_VM_DISK = 10020;
    
    public final static transient long ERROR_UNABLE_TO_CREATE_VM = 10100;
    public final static transient long ERROR_UNABLE_TO_CREATE_VM_ALREADY_EXSITS = 10101;
    public final static transient long ERROR_UNABLE_TO_DELETE_VM = 10101;
    
    
   /**
 * Erreur lié à la librairie native tel que JNI.
 */
public final static transient long ERROR_NATIVE_LIBRARY_ERROR = 5;
    
    
	/**
	 * Both constructors overwrite this ERROR_UNKNOWN initializer, so the stored code is always the
	 * value passed in.
	 */
	private long m_errorCode = ERROR_UNKNOWN;
	
	/**
	 * @param errorCode
	 */
	public DunesAgentException(long errorCode) {
		// With no message, toString shows only the class name before the code.
		super();
		m_errorCode = errorCode;
	}
	/**
	 * @param errorCode
	 * @param message
	 */
	public DunesAgentException(long errorCode, String message) {
		super(message);
		m_errorCode = errorCode;
	}
	
	/**
	 * @return Returns the errorCode.
	 */
	public long getErrorCode() {
		return m_errorCode;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#toString()
	 */
	public String toString() {
		// For new DunesAgentException(61, "x") this yields "ch.dunes.agent.DunesAgentException: x
		// ERROR : 61".
		String top = super.toString();
		top += " ERROR : " + m_errorCode;
		return top;
	}
}
