package com.teldatix.remixs;

/**
 * Object helpers.
 */
public class ObjectUtils {

    /** Return true when both are null or a equals b. */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
