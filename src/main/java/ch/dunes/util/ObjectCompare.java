package ch.dunes.util;

import java.text.Collator;

/**
 * ObjectCompare
 *
 */
public class ObjectCompare {
	/**
	 * Compare two objects for equality. Using null safe compare
	 *
	 * @param a
	 *            Object
	 * @param b
	 *            Object
	 * @return boolean true if both values are equal (i. e. one level deep)
	 */
	public static boolean equals(Object a, Object b) {
		if (a == null) {
			return (b == null);
		} else if (b == null) {
			return false;
		}

		// Strings are compared by Collator at PRIMARY strength in the default locale, so case and
		// accents are ignored: "tete" equals "TÉTE".
		if (a instanceof String && b instanceof String) {
			Collator collator = Collator.getInstance();
			collator.setStrength(Collator.PRIMARY);
			return collator.equals((String) a, (String) b);
		}
		return a.equals(b);
	}

	public static boolean equalsWithoutCollation(Object a, Object b) {
		if (a == null) {
			return (b == null);
		} else if (b == null) {
			return false;
		}
		return a.equals(b);
	}

	/**
	 * Compare two objects using Null Safe Comparable object
	 *
	 * @param a
	 *            Comparable
	 * @param b
	 *            Comparable
	 * @return int
	 */
	@SuppressWarnings("unchecked")
	public static int compare(Comparable a, Comparable b) {
		if (a == null) {
			if (b == null) {
				return 0;
			} else {
				// null value are first
				return -1;
			}
		}
		if (b == null) {
			return 1;
		}

		// Same PRIMARY-strength collation as equals, so the two stay consistent for strings.
		if (a instanceof String && b instanceof String) {
			Collator collator = Collator.getInstance();
			collator.setStrength(Collator.PRIMARY);
			return collator.compare(a, b);
		}

		return a.compareTo(b);
	}

	/**
	 * Self-check printing whether sample collated comparisons match their expected results.
	 */
	public static void main(String[] args) {
		logComparison("tete", "t\u00e9t\u00e9", 0);
		logComparison("tete", "tEtE", 0);
		logComparison("tete", "tEte", 0);
		logComparison("tete", "tEtu", -1);
	}

	@SuppressWarnings("unchecked")
	private static void logComparison(Comparable a, Comparable b, int expected) {
		int ret = compare(a, b);
		System.out.print("Compare : '" + a + "' & '" + b + "' -> " + ret);
		if (ret == expected) {
			System.out.println(" : correct !");
		} else {
			System.out.println(" : ERROR !");
		}
	}

}
