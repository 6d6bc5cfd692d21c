/*
 * Gives other components the documents provider's authority and a way to make file pickers reload
 * its roots.
 */
package com.pelladex.client.data;

import android.content.Context;
import android.provider.DocumentsContract;

/**
 * Helpers for PelladexDocumentsProvider that other parts of the app call.
 */
public class DocumentsProviderHelper {

    public static final String AUTHORITY = "de.ima.sharev4.documents";

    /**
     * Tells the system file pickers to read the roots again, e.g. after login or logout.
     */
    public static void notifyRootChange(Context context) {
        // queryRoots sets this same roots Uri as its notification Uri, so open root cursors
        // reload.
        context.getContentResolver().notifyChange(DocumentsContract.buildRootsUri(AUTHORITY), null);
    }
}
