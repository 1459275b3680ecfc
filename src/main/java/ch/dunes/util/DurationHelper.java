/*
 * Converts between millisecond counts and day/hour/minute/second strings such as 0D01H10M15S.
 * toString builds the text right to left by peeling seconds, minutes and hours off the total.
 * fromString reads each unit letter's number separately through the private helper and then sums
 * them into milliseconds.
 */
package ch.dunes.util;

/**
 * Helper for Duration string
 */
public class DurationHelper {

  /**
   * gets a string with days, hours, minutes and seconds from milliseconds
   * @param milisecond
   * @return e.g. "0D01H10M15S"
   */
  public static String toString(long milisecond) {
    StringBuffer buf = new StringBuffer();
    boolean show0 = true;
    // Integer division truncates toward zero, so -999 ms gives 0 and prints as 0D00H00M00S; only
    // -1000 or less returns N/A.
    long val = milisecond / 1000;
    if (val < 0)
      return "N/A";

    buf.append("S");
    long time = val;
    int sec = (int) (time % 60);
    time -= sec;
    time /= 60;
    // show0 is always true, so every field is printed even when zero. Example: 4215000 ms is 4215
    // s, leaving 15 s, then 70 min gives 10 min, then 1 h and 0 days.
    if (sec != 0 || time != 0 || show0) {
      if (sec < 10) {
        buf.insert(0, "0" + sec);
      }
      else {
        buf.insert(0, "" + sec);
      }
    }

    int min = (int) (time % 60);
    time -= min;
    time /= 60;
    if (min != 0 || time != 0 || show0) {
      if (min < 10) {
        buf.insert(0, "0" + min + "M");
      }
      else {
        buf.insert(0, "" + min + "M");
      }
    }

    int h = (int) (time % 24);
    time -= h;
    time /= 24;
    if (h != 0 || time != 0 || show0) {
      if (h < 10) {
        buf.insert(0, "0" + h + "H");
      }
      else {
        buf.insert(0, "" + h + "H");
      }
    }

    int d = (int) time;
    if (d != 0 || show0) {
      buf.insert(0, "" + d + "D");
    }

    return buf.toString();
  }

  private static long fromString(String durationString, char unitLetter) throws IllegalArgumentException {
    long returnVal = 0;
    char upper = Character.toUpperCase(unitLetter);
    String input = durationString.toUpperCase();
    int i = input.indexOf(upper);
    if (i != -1) {
      StringBuffer buf = new StringBuffer("");
      boolean goNext = true;
      // Walks left from the letter, collecting digits, skipping spaces and stopping at any other
      // character; in "1D 2H" the H yields 2 and the D yields 1, and digits after the last letter
      // are never read.
      for (int j = i - 1; j >= 0 && goNext; --j) {
        char ch = input.charAt(j);
        if (ch >= '0' && ch <= '9') {
          buf.insert(0, ch);
        }
        else if (ch == ' ') {
          // ignore spaces
        }
        else {
          goNext = false;
        }
      }

      if (buf.length() > 0) {
        returnVal = Long.parseLong(buf.toString());
      }
      if (input.indexOf(upper, i + 1) != -1) {
        throw new IllegalArgumentException("'" + upper + "' found twice in string");
      }
    }
    return returnVal;
  }

  /**
   * Get the duration in ms from a string
   * @param durationString
   * @return the duration in ms
   * @throws IllegalArgumentException
   */
  public static long fromString(String durationString) throws IllegalArgumentException {
    String possible = "[0-9DHMSdhms ]+";
    long days = 0;
    long hours = 0;
    long minutes = 0;
    long seconds = 0;

    days = fromString(durationString, 'D');
    hours = fromString(durationString, 'H');
    minutes = fromString(durationString, 'M');
    seconds = fromString(durationString, 'S');

    // An empty string parses as zero in every unit but fails this check.
    if (!durationString.matches(possible)) {
      throw new IllegalArgumentException("Illegal character in string");
    }
    return (seconds * 1000) +
        (minutes * 1000 * 60) +
        (hours * 1000 * 60 * 60) +
        (days * 1000 * 60 * 60 * 24);
  }
}
