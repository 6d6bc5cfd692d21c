/*
 * Defines the content authority, base URI and MIME type prefixes shared by the provider and its
 * callers, plus one nested class per table. Each nested class builds its CONTENT_URI by adding its
 * PATH under BASE_CONTENT_URI and its two MIME types by appending PATH to the shared prefixes. Its
 * buildUri then appends a row id to that CONTENT_URI, giving the single-row form PelladexProvider
 * matches with its # patterns.
 */
package com.pelladex.client.data;

import android.content.ContentUris;
import android.net.Uri;

/**
 * URIs and MIME types for PelladexProvider; the class cannot be instantiated.
 */
public class PelladexProviderContract {

    /**
     * The provider's UriMatcher matches only URIs with this authority, so every CONTENT_URI below
     * is built from it.
     */
    public static final String CONTENT_AUTHORITY = "de.ima.sharev4.data";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    /**
     * Base MIME types; each entry class appends its PATH, so the nodes collection type is
     * vnd.android.cursor.dir/<authority>/nodes.
     */
    public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/" + CONTENT_AUTHORITY;
    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/" + CONTENT_AUTHORITY;

    private PelladexProviderContract() {}

    private static Uri createContentUri(String path) {
        return BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    }

    public static Uri buildUri(Uri baseUri, long id) {
        // Appends id as a new last segment, the form ContentUris.parseId reads back; id 1234 on
        // the downloads URI gives downloads/1234.
        return ContentUris.withAppendedId(baseUri, id);
    }

    /**
     * Each entry class extends its DbContract entry, so inherited static members and the URI
     * constants are reachable through one name. The same PATH string is also the table name
     * PelladexProvider uses.
     */
    public static class Rooms extends DbContract.RoomEntry {
        public static final String PATH = "rooms";
        public static final Uri CONTENT_URI = createContentUri(PATH);

        /**
         * These hide the outer constants of the same name, so Rooms.CONTENT_TYPE_DIR is the
         * table-specific type that the provider's getType returns.
         */
        public static final String CONTENT_TYPE_DIR = PelladexProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = PelladexProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        public static Uri buildUri(long id) {
            // Shorthand for a single-row URI of this table; the provider matches it to the item
            // code.
            return PelladexProviderContract.buildUri(CONTENT_URI, id);
        }

        /**
         * Private constructor: the entry classes only carry static members.
         */
        private Rooms() {}
    }

    public static class Nodes extends DbContract.NodeEntry {
        public static final String PATH = "nodes";
        public static final Uri CONTENT_URI = createContentUri(PATH);

        public static final String CONTENT_TYPE_DIR = PelladexProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = PelladexProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        public static Uri buildUri(long id) {
            return PelladexProviderContract.buildUri(CONTENT_URI, id);
        }

        private Nodes() {}
    }

    public static class Files extends DbContract.FileEntry {
        public static final String PATH = "files";
        public static final Uri CONTENT_URI = createContentUri(PATH);

        public static final String CONTENT_TYPE_DIR = PelladexProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = PelladexProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        public static Uri buildUri(long id) {
            return PelladexProviderContract.buildUri(CONTENT_URI, id);
        }

        private Files() {}
    }

    public static class Uploads extends DbContract.UploadEntry {
        public static final String PATH = "uploads";
        public static final Uri CONTENT_URI = createContentUri(PATH);

        public static final String CONTENT_TYPE_DIR = PelladexProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = PelladexProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        public static Uri buildUri(long id) {
            return PelladexProviderContract.buildUri(CONTENT_URI, id);
        }

        private Uploads() {}
    }

    public static class Downloads extends DbContract.DownloadEntry {
        public static final String PATH = "downloads";
        public static final Uri CONTENT_URI = createContentUri(PATH);

        public static final String CONTENT_TYPE_DIR = PelladexProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = PelladexProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        public static Uri buildUri(long id) {
            return PelladexProviderContract.buildUri(CONTENT_URI, id);
        }

        private Downloads() {}
    }

    public static class ImageDownloads extends DbContract.ImageDownloadEntry {
        /**
         * The underscore form here is also the table name, so it must stay identical to the
         * provider's image_downloads table.
         */
        public static final String PATH = "image_downloads";
        public static final Uri CONTENT_URI = createContentUri(PATH);

        public static final String CONTENT_TYPE_DIR = PelladexProviderContract.CONTENT_TYPE_DIR + "/" + PATH;
        public static final String CONTENT_TYPE_ITEM = PelladexProviderContract.CONTENT_TYPE_ITEM + "/" + PATH;

        public static Uri buildUri(long id) {
            return PelladexProviderContract.buildUri(CONTENT_URI, id);
        }

        private ImageDownloads() {}
    }
}
