/*
 * Builds the content URIs that FilesProvider accepts: the authority, then a directory segment,
 * then the file name.
 */
package com.pelladex.client.data;

import android.net.Uri;

/**
 * URIs of the files FilesProvider serves: cached downloads (files/downloads/<nodeId>) and files
 * to upload (files/uploads/<name>, which the camera writes).
 */
public class FilesProviderContract {

    public static final String CONTENT_AUTHORITY = "de.ima.sharev4.files";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private FilesProviderContract() {}

    public static class Downloads {
        public static final String PATH = "downloads";

        public static Uri buildUri(long nodeId) {
            // The node id becomes the file name segment, so node 17 gives .../downloads/17.
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH).appendPath(Long.toString(nodeId)).build();
        }

        private Downloads() {}
    }

    public static class Uploads {
        public static final String PATH = "uploads";

        public static Uri buildUri(String name) {
            // appendPath encodes the name, so a slash inside it stays within one segment.
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH).appendPath(name).build();
        }

        private Uploads() {}
    }
}
