/*
 * Converts long arrays to boxed Long arrays, and Uri lists to and from String lists; a null input
 * gives null rather than an empty result.
 */
package com.pelladex.client.util;

import android.net.Uri;

import java.util.ArrayList;

public class TypeUtils {

    public static Long[] toLongArray(long[] array) {
        Long[] array2 = null;

        if(array != null) {
            array2 = new Long[array.length];
            for(int i = 0; i < array.length; i++) {
                // Each element is autoboxed, so the result holds no nulls.
                array2[i] = array[i];
            }
        }

        return array2;
    }

    public static ArrayList<String> toStringArrayList(ArrayList<Uri> list) {
        ArrayList<String> list2 = null;

        if(list != null) {
            list2 = new ArrayList<String>();

            for(Uri uri : list) {
                // A null element throws NullPointerException here; the returned list keeps the
                // input order.
                list2.add(uri.toString());
            }
        }

        return list2;
    }

    public static ArrayList<Uri> toUriArrayList(ArrayList<String> list) {
        ArrayList<Uri> list2 = null;

        if(list != null) {
            list2 = new ArrayList<Uri>();

            for(String uri : list) {
                list2.add(Uri.parse(uri));
            }
        }

        return list2;
    }
}
