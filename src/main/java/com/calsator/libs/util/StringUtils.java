/*
 * Null-tolerant string helpers: isEmpty treats null the same as "", and nullToEmpty maps null to
 * "".
 */
package com.calsator.libs.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
