/*
 * Null-tolerant static helpers: isEmpty treats null as empty, equals treats two nulls as equal,
 * and checkNotNull throws on null.
 */
package com.jaltalin.linkus.service.log;

public class Preconditions {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
