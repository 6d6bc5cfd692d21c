/*
 * Turns int arrays into comma-separated text for SQL selection clauses; an empty array gives an
 * empty string.
 */
package com.pelladex.client.util;

public class DbUtils {

    /**
     * Joins the values with "," for use inside an SQL "IN (...)" clause, e.g. {1, 3} gives "1,3".
     */
    public static String toSelectionString(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // The comma goes before every value except the first, so the result has no trailing
            // separator.
            if (i > 0) {
                sb.append(",");
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
