/*
 * Gives each workflow token state an int code plus a lower-case string name declared just after
 * it. The codes are grouped by sign and range: negative for error and warning, zero for none, 1 to
 * 5 while the token is live, 10 and 11 once it has ended, and 20 for disabled.
 */
package ch.dunes.util;

/**
 * State of a workflow token
 * 
 */
public interface DunesState {

  /** 
   * The highlighted error (current element + all parents) 
   * Event does not need interaction anymore
   */
  public final static int STATE_ERROR = -3;
  /**
   * The int and string of a state are tied together only by naming; nothing in this interface
   * converts one to the other, so a new state needs both constants.
   */
  public final static String STATE_ERROR_STRING = "error";
  
  /** 
   * The highlighted error (current element + all parents) 
   * The event needs administrator interaction
   */
  public final static int STATE_WARNING = -2;
  public final static String STATE_WARNING_STRING = "warning";

  /** 
   * The token has no state
   */
  public final static int STATE_NONE = 0;
  public final static String STATE_NONE_STRING = "none";

  /** 
   * The token is paused by user 
   */
  public final static int STATE_PAUSED = 1;
  public final static String STATE_PAUSED_STRING = "paused";

  /** 
   * The token is currently running 
   */
  public final static int STATE_RUNNING = 2;
  public final static String STATE_RUNNING_STRING = "running";

  /** 
   * The token is initializing
   */
  public final static int STATE_INIT = 3;
  public final static String STATE_INIT_STRING = "init";

  /**
   * The token is waiting for next workflow
   */
  public final static int STATE_WAITING = 4;
  public final static String STATE_WAITING_STRING = "waiting";

  /**
   * The token is waiting for user
   */
  public final static int STATE_USER_INPUT = 5;
  /**
   * Unlike the other names, this string carries a hyphen.
   */
  public final static String STATE_USER_INPUT_STRING = "user-input";

  /** 
   * The token is ended successfully 
   */
  public final static int STATE_SUCCESS = 10;
  public final static String STATE_SUCCESS_STRING = "success";

  /** 
   * The token is ended by user 
   */
  public final static int STATE_CANCELED = 11;
  public final static String STATE_CANCELED_STRING = "canceled";

  /**
   * The disabled token
   */
  public final static int STATE_DISABLED = 20;
  public final static String STATE_DISABLED_STRING = "disabled";

}
