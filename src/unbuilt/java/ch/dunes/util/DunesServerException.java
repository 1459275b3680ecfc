/*
 * Checked exception that can carry an int error code next to its message and cause.
 */
package ch.dunes.util;

/**
 * User or server exception
 */
public class DunesServerException extends Exception {

  private static final long serialVersionUID = 3L;

  /**
   * Only the (int, String) constructor sets the code; every other constructor leaves
   * ERROR_UNKNOWN, which is -1.
   */
  private int m_errorCode = ERROR_UNKNOWN;

  public static final int ERROR_UNKNOWN = -1;
  public static final int ERROR_NOT_SERVER_EDITION = 10;
  public static final int ERROR_OPERATION_NOT_ALLOWED = 20;

  public DunesServerException() {
  }

  public DunesServerException(String message) {
    super(message);
  }

  public DunesServerException(int code, String message) {
    super(message);
    m_errorCode = code;
  }

  public DunesServerException(String message, Throwable cause) {
    super(message, cause);
  }

  public DunesServerException(Throwable cause) {
    super(cause);
  }

  public int getErrorCode() {
    return m_errorCode;
  }

}
