/*
 * Copies a collection into a new Vector whose elements are clones, made by calling each element's
 * public clone method through reflection. A null input returns null. An element that is not
 * Cloneable, or whose clone cannot be called, fails the whole copy with IllegalArgumentException.
 */
package ch.dunes.util;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Helper permitting to make deep copy of collection Vector Set HashSet List ArrayList etc...
 *
 */
public class CollectionCopyHelper {

	/**
	 * Make a deep copy of the collection by cloning all elements into a new vector
	 * 
	 * @param collection The collection to clone
	 * @return The new cloned collection
	 */
	public static <T> Collection<T> deepCopy(Collection<T> collection) {
		Collection<T> other = null;
		
		if (collection != null) {
			try {
				other = new Vector<T>();
				
				Object clone;
				Object o;
				Method m;
				
				for (Iterator<T> iter = collection.iterator(); iter.hasNext();) {
					o = iter.next();
	
					if (o instanceof Cloneable) {
						// getMethod finds only public methods, so the element's class must
						// override clone as public; Object's protected clone is not enough.
						m = o.getClass().getMethod("clone", (Class[]) null);
						clone = m.invoke(o, (Object[]) null);
					} else {
						throw new IllegalArgumentException("Collection element not cloneable");
					}
	
					other.add((T) clone);
				}
	
			} catch (Exception e) {
				// The exception thrown for a non-Cloneable element is also caught here and
				// replaced with this message, so the original cause is lost.
				throw new IllegalArgumentException("Collection cannot be cloned");
			}
		}
		
		return other;
	}
}
