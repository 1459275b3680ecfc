/*
 * Wraps the raw argument array and looks up flags and flag-value pairs by exact, case-sensitive
 * string match. A null array is treated as empty, so every lookup then reports the keyword as
 * absent.
 */
package ch.dunes.util;

import java.util.StringTokenizer;

/**
 * Command line arguments
 *
 */
public class CommandLineArgs {
	private String[] _args;

  /**
   * Constructor CommandLineArgs
   *
   * @param args_ The arguments
   */
	public CommandLineArgs(String[] args_) {
		if (args_ == null) {
			_args = new String[0];
		} else {
			// The caller's array is stored as it is, not copied.
			_args = args_;
		}
	}

	/**
	 * Does the command line contains any of the comma separated list of tokens
	 *
   * @param keywordsList_ The list of keywords to seach - comma separated
	 * @return true, if any token exists and false otherwise
	 */
	public boolean containsKeywordFrom(String keywordsList_) {
		// Tokens are split on commas only, so surrounding spaces stay part of a name; for example,
		// "-h, -help" checks "-h" and " -help".
		StringTokenizer tokenizer = new StringTokenizer(keywordsList_, ",");
		
		while (tokenizer.hasMoreElements()) {
			String element = tokenizer.nextElement().toString();

			if (containsKeyword(element)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Does the command line contains some keyword
	 *
   * @param keyword_ the keyword to search
	 * @return true, if token exists and false otherwise
	 */
	public boolean containsKeyword(String keyword_) {
		for (int ii = 0; ii < _args.length; ii++) {
			if (_args[ii].equals(keyword_)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the value of an arg in the format [arg1][value1][arg2][value2][arg2][value2]...
	 *
	 * @param keyword_ The keyword to search
	 * @return The keyword value
	 */
	public String getKeywordValue(String keyword_) {
		// The loop stops one element early, so a keyword in the last position, which has no value
		// after it, yields null; the first occurrence wins.
		for (int ii = 0; ii < _args.length - 1; ii++) {
			if (_args[ii].equals(keyword_)) {
				return _args[ii + 1];
			}
		}
		return null;
	}
	
	/**
	 * Get keyword value even if not found, return a default one
	 *
   * @param keyword_ The keyword to search
   * @param defaultValue_ the default value of the keyword
	 * @return The keyword value
	 */
	public String getKeywordValue(String keyword_, String defaultValue_) {
		// The default is used only when the keyword is absent or has no following value; an
		// empty-string value is returned as it is.
		String argValue = getKeywordValue(keyword_);

		if (argValue == null) {
			return defaultValue_;
		}
		
		return argValue;
	}
}
