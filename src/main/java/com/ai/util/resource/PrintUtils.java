package com.ai.util.resource;

import java.util.Collection;

/**
 * Text helpers for log messages.
 */
public class PrintUtils {

    /** The elements separated by ", " in brackets, e.g. "[a, b]"; "null" for null. */
    public static String collectionToString(Collection collection) {
        if (collection == null)
            return "null";
        StringBuilder sb = new StringBuilder("[");
        for (Object o : collection) {
            // The length goes past 1 only after an element was added, so ", " goes before every
            // element but the first; null elements print as "null".
            if (sb.length() > 1)
                sb.append(", ");
            sb.append(o);
        }
        return sb.append("]").toString();
    }
}
