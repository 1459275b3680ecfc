package ch.dunes.util;

import ch.dunes.log.IgnoredException;
import ch.dunes.reflection.Reflector;
import ch.dunes.reflection.ReflectorException;

import java.io.Serializable;
import java.util.Comparator;

/**
 * DynamicComparator Comparator implementation using Dynamic Reflection
 *
 */
public class DynamicComparator implements Comparator, Serializable {
	private static final long serialVersionUID = 9049675797942394382L;

	private String methodName;

	/**
	 * Default constructor
	 * 
	 * @param methodName
	 *            one or more methods to be invoked on the targets to obtain the
	 *            attribute object to compare on
	 */
	public DynamicComparator(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * Each non-null target is reduced to the Comparable that methodName yields, then compared
	 * null-first.
	 */
	@SuppressWarnings("unchecked")
	public int compare(Object o1, Object o2) {
		Comparable ret1 = null, ret2 = null;
		try {
			// A null target gives a null key, which sorts before any non-null key.
			if (o1 != null) {
				ret1 = (Comparable) Reflector.invokeExpressionOnTarget(methodName, o1);
			}
			if (o2 != null) {
				ret2 = (Comparable) Reflector.invokeExpressionOnTarget(methodName, o2);
			}
		} catch (ReflectorException e) {
			// On a reflection failure, keys not yet resolved stay null, so the pair compares as if
			// those targets were null.
			IgnoredException.ignore(e);
		}
		return ObjectCompare.compare(ret1, ret2);
	}
}
