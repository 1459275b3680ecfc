/*
 * Checked exception carrying a numeric error code from the groups below and the source path
 * involved, presented as a fixed-format code. Constructors record only source and code; getMessage
 * returns getErrorValue rather than any descriptive text.
 */
package ch.dunes.rcp;

public class RCPException extends Exception {

	// error code values
	private int errorCode = UNKNOWN_EXCEPTION;
	private String fileSource = null;

	/**
	 * Prefix for every value from getErrorValue; its length sets how far the code is padded.
	 */
	private static final String baseErrorCode = "10";

	// ERROR NUMBER GROUPS
	public static final transient int ERROR_BAD_LOGIN = 530;
	public static final transient int ERROR_NO_SUCH_PROTOCOL = 900;
	public static final transient int ERROR_UNABLE_TO_CREATE_FILE = 901;
	public static final transient int UNKNOWN_EXCEPTION = 0;
	// ERROR SPECIFIC VALUES
	public static final transient int ERROR_FILE_NOT_FOUND = 902;
	public static final transient int ERROR_FILE_UNREADABLE = 910;
	public static final transient int ERROR_CANNOT_GET_FILE_INFO = 911;
	public static final transient int ERROR_CANNOT_DELETE_FILE = 920;
	public static final transient int ERROR_UNABLE_TO_COPY_FILE = 930;
	public static final transient int ERROR_MAX_STARTUPS_EXCEDED = 931;
	public static final transient int ERROR_CANNOT_CONNECT = 980;
	public static final transient int ERROR_CANNOT_INIT_PROTOCOL = 990;

	public static final transient int ERROR_CANNOT_OPEN_CONNECTION = 801;
	public static final transient int ERROR_TOO_MANY_CONNECTION = 802;
	public static final transient int ERROR_CANNOT_SEND_DATAS = 803;
	public static final transient int ERROR_CONNECTION_CLOSED_BY_SERVER = 810;

	public RCPException(final CmdProtocol p, final String source, final int error) {
		this.fileSource = source;
		this.errorCode = error;
	}

	public RCPException(final String protocol, final String source, final int error) {
		this.fileSource = source;
		this.errorCode = error;
	}

	private static final long serialVersionUID = 1L;

	public String getErrorValue() {
		String value = "" + this.errorCode;
		// Left-pads the code with zeros to 6 minus the prefix length, that is four digits: code
		// 530 becomes 0530 and the result is 100530, while 0 gives 100000. Codes already four or
		// more digits long get no padding.
		while (value.length() < 6 - baseErrorCode.length()) {
			value = "0" + value;
		}
		return baseErrorCode + value;
	}

	public String getMessage() {
		return "" + this.getErrorValue();
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public String getFileSource() {
		return this.fileSource;
	}
}
