package ch.dunes.util;

import java.util.StringTokenizer;

public class VersionUtil {

	/**
	 * Increments one part of a version string.
	 * @param actualVersion a dotted version string
	 * @param versionIncrement an enum determining the part that shall be incremented - it must not be null!
	 * @return the incremented version
	 */
	public static String increment( String actualVersion, VersionIncrement versionIncrement )
	{
		assert (versionIncrement != null) : "versionIncrement argument cannot be null";
		StringTokenizer tokenizer = new StringTokenizer( actualVersion, "." );
		// Only three components are incremented; missing ones count as 0 and any extra components
		// are reset to ".0".
		Integer[] version = new Integer[3];
		StringBuffer result = new StringBuffer();
		for ( int i = 0 ; i < version.length ; i++ )
		{
			if ( tokenizer.hasMoreTokens() )
				version[i] = Integer.valueOf( tokenizer.nextToken() );
			else
				version[i] = 0;			
		}
		switch ( versionIncrement )
		{
			case MAJOR:
				version[0]++;
				version[1] = 0;
				version[2] = 0;
				break;
			case MINOR:
				version[1]++;
				version[2] = 0;
				break;
			case SUBMINOR:
				version[2]++;
				break;
		}
		result.append( String.format( "%d.%d.%d", version[0], version[1], version[2] ) );
		while ( tokenizer.hasMoreTokens() )
		{
			tokenizer.nextToken();
			result.append( ".0" );
		}
		
		return result.toString();
	}

	/**
	 * Compare two version strings
	 * @param version1 first version
	 * @param version2 second version
	 * @return a positive value if version1 > version2; 0 if equal; a negative value if version1 < version2.
	 */
	public static int compareVersions(String version1, String version2) {

		StringBuffer v1 = new StringBuffer();
		StringBuffer v2 = new StringBuffer();

		if (version1 == null) {
			v1.append("0");
		} else {
			v1.append(version1);
		}
		if (version2 == null) {
			v2.append("0");
		} else {
			v2.append(version2);
		}
		// The first difference is multiplied by the 1-based position of its component, so the
		// magnitude grows with depth; only the sign is meaningful to callers.
		int magnitude = 1;
		StringTokenizer t1 = new StringTokenizer(v1.toString(), ".");
		StringTokenizer t2 = new StringTokenizer(v2.toString(), ".");
		// The shorter version is padded with ".0" so that "1.2" equals "1.2.0".
		if (t1.countTokens() > t2.countTokens()) {
			int delta = t1.countTokens() - t2.countTokens();
			for (int i = 0; i < delta; i++) {
				v2.append(".0");
			}
			t2 = new StringTokenizer(v2.toString(), ".");
		} else if (t2.countTokens() > t1.countTokens()) {
			int delta = t2.countTokens() - t1.countTokens();
			for (int i = 0; i < delta; i++) {
				v1.append(".0");
			}
			t1 = new StringTokenizer(v1.toString(), ".");
		}
		while (t1.hasMoreTokens() && t2.hasMoreTokens()) {
			String cmp1 = t1.nextToken();
			String cmp2 = t2.nextToken();
			Integer val1 = null;
			try {
				val1 = Integer.valueOf(cmp1);
			} catch (NumberFormatException ex) {
				// A non-numeric part is compared by its negated hash code, which gives a
				// consistent order but not a natural one.
				val1 = -cmp1.hashCode();
			}
			Integer val2 = null;
			try {
				val2 = Integer.valueOf(cmp2);
			} catch (NumberFormatException ex) {
				val2 = -cmp2.hashCode();
			}
			int cmp = val1.compareTo(val2);
			if (cmp != 0) {
				return cmp * magnitude;
			}
			magnitude++;
		}
		return 0;
	}
	
	/**
	 * Remove any suffix and return a version without annotation
	 * @param version e.g. 3.0.0b-ALPHA
	 * @return e.g. 3.0.0
	 */
	public static String trimVersion( String version )
	{
		char[] characters = new char[version.length()];
		version.getChars( 0, version.length(), characters, 0 );
		int i = characters.length - 1;
		// Trims trailing non-digit characters; "3.0.0b-ALPHA" gives "3.0.0", and a string with no
		// digits gives an empty string.
		while ( i >= 0 && !Character.isDigit( characters[i] ) )
		{
			i--;
		}
		return version.substring( 0, i+1 );
	}

}
