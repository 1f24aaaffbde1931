/*
 * Counts only null or zero-length strings as empty; a string of spaces counts as content.
 */
package com.melredor.sdk.utils;

public class StringUtils {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
