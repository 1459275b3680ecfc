/*
 * Exception for access-rights failures that passes an optional message straight to
 * DunesServerException and adds no state of its own.
 */
package ch.dunes.util;

public class AccessRightsServerException extends DunesServerException {
  private static final long serialVersionUID = 1L;

  /**
   * Constructor AccessRightsServerException
   */
  public AccessRightsServerException() {
    super();
  }

  /**
   * Constructor AccessRightsServerException
   *
   * @param s_ Parameter
   */
  public AccessRightsServerException(String s_) {
    super(s_);
  }
}
