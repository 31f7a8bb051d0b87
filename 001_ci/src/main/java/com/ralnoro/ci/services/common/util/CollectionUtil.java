package com.ralnoro.ci.services.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collection helpers.
 */
public class CollectionUtil {

    public static boolean hasEntries(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    public static boolean hasEntries(Map<?, ?> m) {
        return m != null && !m.isEmpty();
    }

    public static boolean isEmpty(Collection<?> c) {
        return !hasEntries(c);
    }

    /** @return the list, or an empty list for null */
    public static <T> List<T> nonNullList(List<T> list) {
        // A null argument yields a new list, so additions to it do not reach the caller.
        return list == null ? new ArrayList<T>() : list;
    }

    /**
     * @param keysAndValues key, value, key, value, ...
     * @return the pairs, in order
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> createMap(Object... keysAndValues) {
        // LinkedHashMap keeps the pairs in order; a repeated key keeps its first place but takes
        // the last value.
        Map<K, V> map = new LinkedHashMap<K, V>();
        // An odd trailing key is dropped: createMap("a", 1, "b") gives {a=1}.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }
}
