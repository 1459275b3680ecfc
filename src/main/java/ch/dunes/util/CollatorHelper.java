/*
 * Finds a substring using collator equality instead of exact character matching, so at primary
 * strength differences of accent and case are ignored. Both forms slide a window the length of the
 * pattern across the text and return the first start that matches, or -1; the one-argument form
 * uses the default locale's Collator.
 */
package ch.dunes.util;

import java.text.Collator;

/**
 * Helper for managing Characters comparison
 *
 */
public class CollatorHelper {

	/**
	 * Returns the index within this String of the first occurrence of the specified sub-string, taking locale (ie. french) into consideration.
	 * The integer returned is the smallest value k such that:<br>
	 * this.startsWith(str, k)<br>
	 * is true.<br>
	 * This method is used as a workaround of the method String.indexOf(String) which is non-local dependent. Indeed, acccentuated characters
	 * are not kept apart (ie for french accents), where The Collator object is used here.
	 *
	 * @param text_ The whole text to parse
	 * @param pattern_ The pattern to search
	 * @return The start index of the expression found
	 */
	public static int indexOfString(String text_, String pattern_) {
    return indexOfString(text_, pattern_, Collator.getInstance());
  }

	/**
	 * Returns the index within this String of the first occurrence of the specified sub-string, taking locale (ie. french) into consideration.
	 * The integer returned is the smallest value k such that:<br>
	 * this.startsWith(str, k)<br>
	 * is true.<br>
	 * This method is used as a workaround of the method String.indexOf(String) which is non-local dependent. Indeed, acccentuated characters
	 * are not kept apart (ie for french accents), where The Collator object is used here.
	 *
	 * @param text_ The whole text to parse
	 * @param pattern_ The pattern to search
	 * @param collator_ The collator object for comparing
	 * @return The start index of the expression found
	 */
	public static int indexOfString(String text_, String pattern_, Collator collator_) {
		// An empty pattern returns 0 for non-empty text but -1 for empty text, because the loop
		// also needs i < text length.
		if (pattern_.length() > text_.length())
			return -1;

		// This changes the strength of the caller's collator, and the change stays in effect after
		// the method returns.
		collator_.setStrength(Collator.PRIMARY);
		String substr;
		int len = pattern_.length();
		// Only windows exactly as long as the pattern are tested; for example, "Élan" matches
		// "elan" at index 0.
		for (int i = 0; i < text_.length() && len <= (text_.length() - i); i++) {
			substr = text_.substring(i, i + len);

			if (collator_.equals(substr, pattern_)) {
				return i;
			}
		}
		return -1;
	}
}
