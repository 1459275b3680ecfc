/*
 * Copies elements from an untyped collection into a typed one, adding those that are instances of
 * the given type and logging an error for each one left out. Null elements are always left out,
 * because isInstance(null) is false.
 */
package ch.dunes.util;

import java.util.Collection;

import org.apache.log4j.Logger;

public final class CollectionUtil {

    private static Logger log = Logger.getLogger(CollectionUtil.class);

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private CollectionUtil() {
        throw new IllegalAccessError("Static Class");
    }

    public static <E> void copyChecked(Collection<?> c, Collection<E> r, Class<E> type) {
        for (Object o : c) {
            if (type.isInstance(o)) {
                r.add(type.cast(o));
            } else {
                log.error(String
                        .format("Element %s was removed from the collection because it's an %s, expected a %s",
                                String.valueOf(o),
                                o == null ? null : o.getClass().getName(),
                                type.getName()));
            }
        }
    }
}
