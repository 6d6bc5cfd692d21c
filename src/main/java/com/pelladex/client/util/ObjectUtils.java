/*
 * Equality check that is false whenever o1 is null, even if o2 is null.
 */
package com.pelladex.client.util;

public class ObjectUtils {

    public static boolean equals(Object o1, Object o2) {
        return (o1 != null && o1.equals(o2));
    }
}
