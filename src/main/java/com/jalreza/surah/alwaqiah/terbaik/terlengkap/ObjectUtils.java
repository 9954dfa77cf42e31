/*
 * Null-safe equality: two nulls are equal, and a null never equals a non-null.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

/** Null-safe comparison. */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean areEqual(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
