/*
 * Prints a fatal-error banner with an optional title and message to standard output, writes the
 * throwable's stack trace to standard error, and ends the JVM with exit status 100. The shorter
 * overloads pass null for the missing texts, which just skips those lines.
 */
package ch.dunes.util;

public class FatalError {
  public static void doFatalError(Throwable e) {
    doFatalError(e, null, null); 
  }

  public static void doFatalError(Throwable e, String errorTitle) {
    doFatalError(e, errorTitle, null); 
  }

  public static void doFatalError(Throwable e, String errorTitle, String errorMsg) {
    System.out.println("***************************************************");
    System.out.println("***************** FATAL ERROR *********************");
    if (errorTitle != null)
      System.out.println("*" + errorTitle);
    System.out.println("***************************************************");
    if (errorMsg != null)
      System.out.println("*" + errorMsg);
    System.out.println("***************************************************");
    System.out.println("APPLICATION STACK :");
    if (e != null)
      e.printStackTrace();
    System.out.println("***************************************************");
    System.out.println("************* Application Stopped *****************");
    System.out.println("***************************************************");
    // Never returns normally; code after a call to this method does not run.
    System.exit(100);
  }

  private FatalError() {
  }
}
