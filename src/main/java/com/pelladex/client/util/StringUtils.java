/*
 * Small static string helpers: comma join and split, character count, null-skipping concatenation,
 * array lookup, a "true" test and random alphanumeric strings. join and split use the same
 * separator, so a stored list can be read back with split.
 */
package com.pelladex.client.util;

import java.security.SecureRandom;

public class StringUtils {

    private static final String SEPARATOR = ",";

    private static final String RANDOM_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Inverse of join: splits at ",". Null or empty gives an empty array.
     */
    public static String[] split(String value) {
        if (value == null || value.isEmpty()) {
            return new String[0];
        }
        // String.split takes a regular expression and drops trailing empty parts, so "a,,b," gives
        // ["a", "", "b"].
        return value.split(SEPARATOR);
    }

    /**
     * Joins the values with ",". Null gives null.
     */
    public static String join(String[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            // StringBuilder appends a null element as "null", and an element that contains ","
            // comes back from split as more than one part.
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Counts the occurrences of the character; null gives 0.
     */
    public static int count(String value, char c) {
        int count = 0;
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Concatenates the values; null values are skipped.
     */
    public static String concat(String... values) {
        StringBuilder sb = new StringBuilder();
        // With no arguments, or only nulls, the result is an empty string.
        for (String value : values) {
            if (value != null) {
                sb.append(value);
            }
        }
        return sb.toString();
    }

    public static boolean contains(String[] values, String value) {
        if (values != null) {
            for (String v : values) {
                // value may be null and then matches nothing, but elements must not be null
                // because equals is called on them.
                if (v.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isTrue(String value) {
        // Case-insensitive and null-tolerant: "TRUE" gives true, while null or "yes" gives false.
        return "true".equalsIgnoreCase(value);
    }

    /**
     * Creates a random alphanumeric string of the given length.
     */
    public static String generateRandomString(int length) {
        // Each character is drawn uniformly from the 62 alphanumerics via
        // SecureRandom.nextInt(62). Length 0 gives "", and a negative length makes the
        // StringBuilder constructor throw.
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }
}
