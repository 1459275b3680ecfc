package ch.dunes.util;

import java.util.StringTokenizer;

public class VersionUtil {

	/**
	 * Return the major, minor o micro incremented version of the {@param #actualVersion}.
	 *
	 * @param actualVersion       e.g. 1.0.0
	 * @param versionIncrement    one of {@link VersionIncrement#MAJOR}, {@link VersionIncrement#MINOR}, or {@link VersionIncrement#SUBMINOR}
	 * @return                    the incremeted version, e.g. for {@link VersionIncrement#MINOR} -> 1.1.0
	 */
	public static String increment(String actualVersion, VersionIncrement versionIncrement) {
		// The assert only runs with assertions enabled; otherwise a null reaches the switch and
		// throws NullPointerException.
		assert versionIncrement != null : "versionIncrement argument cannot be null";
		StringTokenizer tokenizer = new StringTokenizer(actualVersion, ".");
		Integer[] version = new Integer[3];
		for (int i = 0; i < version.length; i++) {
			if (tokenizer.hasMoreTokens()) {
				// A non-numeric part throws NumberFormatException; missing parts count as 0, so
				// "2" with MINOR gives "2.1.0".
				version[i] = Integer.valueOf(tokenizer.nextToken());
			} else {
				version[i] = 0;
			}
		}
		switch (versionIncrement) {
			case MAJOR:
				++version[0]; version[1] = 0; version[2] = 0; break;
			case MINOR:
				++version[1]; version[2] = 0; break;
			case SUBMINOR:
				++version[2];
		}
		String result = String.format("%d.%d.%d", version[0], version[1], version[2]);
		while (tokenizer.hasMoreTokens()) {
			tokenizer.nextToken();
			result += ".0";
		}
		return result;
	}

	/**
	 * Compare version and return:
	 * <ul>
	 * <li>a negative value if v1 is smaller than v2,</li>
	 * <li>a positive value if v1 is bigger then v2,</li>
	 * <li>0 if v1 == v2.</li>
	 * </ul>
	 * The absolute value is the position of the first differing part.
	 */
	public static int compareVersions(String v1, String v2) {
		if (v1 == null) {
			v1 = "0";
		}
		if (v2 == null) {
			v2 = "0";
		}
		int magnitude = 1;
		StringTokenizer t1 = new StringTokenizer(v1, ".");
		StringTokenizer t2 = new StringTokenizer(v2, ".");
		// The shorter version is padded with ".0" so "1.2" and "1.2.0" compare equal.
		if (t1.countTokens() > t2.countTokens()) {
			int delta = t1.countTokens() - t2.countTokens();
			for (int i = 0; i < delta; i++) {
				v2 += ".0";
			}
			t2 = new StringTokenizer(v2, ".");
		} else if (t2.countTokens() > t1.countTokens()) {
			int delta = t2.countTokens() - t1.countTokens();
			for (int i = 0; i < delta; i++) {
				v1 += ".0";
			}
			t1 = new StringTokenizer(v1, ".");
		}
		while (t1.hasMoreTokens() && t2.hasMoreTokens()) {
			String cmp1 = t1.nextToken();
			String cmp2 = t2.nextToken();
			// Each part must parse as an integer; a part like "beta1" throws
			// NumberFormatException.
			Integer val1 = new Integer(cmp1);
			Integer val2 = new Integer(cmp2);
			int cmp = val1.compareTo(val2);
			if (cmp != 0) {
				// The sign gives the order and the size gives the position: "1.2" vs "1.3" gives
				// -2.
				return cmp*magnitude;
			}
			magnitude++;
		}
		return 0;
	}

	/**
	 * Return a new string which is the substring of {@param #version} to the last digit occurence.
	 *
	 * @param version 1.2.beta1
	 * @return        1.2.beta1
	 */
	public static String trimVersion(String version) {
		int i;
		char[] characters = new char[version.length()];

		version.getChars(0, version.length(), characters, 0);
		for (i = characters.length-1; i >= 0; i--) {
			if (Character.isDigit(characters[i])) {
				break;
			}
		}
		// If no digit is found, i ends at -1 and the result is empty; "1.2.beta" gives "1.2".
		return version.substring(0, i+1);
	}
}
