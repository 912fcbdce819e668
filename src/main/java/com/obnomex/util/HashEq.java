package com.obnomex.util;

import java.util.Arrays;

/**
 * Helpers for equals() and hashCode() implementations.
 */
public class HashEq {

    /** null safe equals */
    public static boolean equals(Object a, Object b) {
        // Null equals only null; otherwise a.equals(b) decides, so a's equals is the one used.
        return a == null ? b == null : a.equals(b);
    }

    public static int hashLongs(long... values) {
        // Same value as Arrays.hashCode, so equal value lists give equal hashes.
        return Arrays.hashCode(values);
    }

    public static int hashObjects(Object... values) {
        return Arrays.hashCode(values);
    }
}
