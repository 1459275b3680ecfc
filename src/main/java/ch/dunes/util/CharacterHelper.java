/*
 * Makes a string usable as a file or folder name by mapping ten reserved characters, including
 * space, to '-', '_' or '+'. The order of the xreplace calls does not matter, because no
 * replacement character is one of the characters being replaced.
 */
package ch.dunes.util;

/**
 * Replace invalid character for file/folder naming
 *
 */
public class CharacterHelper {

	/** This method makes folders and files safe.
	 * Under Windows ':', '/', '\', '*', '?', '\"', '<', '>', '|' and ' ' are
	 * replaced.
	 *
	 * @param text The string to substitute - will be a filename
	 * @return the substituted String
	 **/
	public static String substituteInvalidCharacters(String text){
		// text must be non-null, because xreplace calls indexOf on it straight away.
		String replaced = null;
		replaced = xreplace(text, ':', '-');
		replaced = xreplace(replaced, '\\', '_');
		replaced = xreplace(replaced, '/', '_');
		replaced = xreplace(replaced, '*', '+');
		replaced = xreplace(replaced, '?', '_');
		replaced = xreplace(replaced, '"', '-');
		replaced = xreplace(replaced, '<', '_');
		replaced = xreplace(replaced, '>', '_');
		replaced = xreplace(replaced, '|', '_');
		replaced = xreplace(replaced, ' ', '_');

		return replaced;
	}

	/**
	 * Utility method replacing all occurences of one character with another
	 * with respect to restrictions on allowed file and folder names
	 * under Windows (and most Unixes).
	 *
	 * @param checkMe The string to be transformed
	 * @param toRep The char that should be replaced
	 * @param repWith The replacement char
	 * @return the substituted string
	 **/
	private static String xreplace(String checkMe, char toRep, char repWith){
		String replaced = checkMe;
		int ii = replaced.indexOf(toRep);

		// String.replace already swaps every occurrence, so the loop body runs once when toRep is
		// present and never when it is absent.
		for (; ii > -1; ii = replaced.indexOf(toRep)){
			replaced = replaced.replace(toRep, repWith);
		}
		return replaced;
	}
}
