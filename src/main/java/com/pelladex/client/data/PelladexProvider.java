/*
 * Serves six SQLite tables through content URIs under one authority. A static UriMatcher turns
 * each URI into one of twelve codes, a collection code and a single-row code per table. Private
 * determine* methods map that code to the table name, MIME type, base URI, where clause and where
 * arguments. Single-row URIs replace the caller's selection with a match on the _id taken from the
 * last path segment, while collection URIs pass the caller's selection through. Insert, update and
 * delete notify observers of the URI they were given, and query registers its cursor for those
 * notifications.
 */
package com.pelladex.client.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelladex.client.data.PelladexProviderContract.Downloads;
import com.pelladex.client.data.PelladexProviderContract.Files;
import com.pelladex.client.data.PelladexProviderContract.ImageDownloads;
import com.pelladex.client.data.PelladexProviderContract.Nodes;
import com.pelladex.client.data.PelladexProviderContract.Rooms;
import com.pelladex.client.data.PelladexProviderContract.Uploads;

import java.security.ProviderException;

public class PelladexProvider extends ContentProvider {

    /**
     * Codes come in pairs per table: the even code is the collection URI, the odd code adds a
     * numeric id segment.
     */
    private static final int URI_CODE_ROOMS = 100;
    private static final int URI_CODE_ROOM = 101;
    private static final int URI_CODE_NODES = 102;
    private static final int URI_CODE_NODE = 103;
    private static final int URI_CODE_FILES = 104;
    private static final int URI_CODE_FILE = 105;
    private static final int URI_CODE_UPLOADS = 106;
    private static final int URI_CODE_UPLOAD = 107;
    private static final int URI_CODE_DOWNLOADS = 108;
    private static final int URI_CODE_DOWNLOAD = 109;
    private static final int URI_CODE_IMAGE_DOWNLOADS = 110;
    private static final int URI_CODE_IMAGE_DOWNLOAD = 111;

    /**
     * Filled once in the static block and shared by all instances; a URI not added there matches
     * no case, so every determine* method throws UnsupportedOperationException for it.
     */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Add URIs
        // all rooms
        uriMatcher.addURI(PelladexProviderContract.CONTENT_AUTHORITY, Rooms.PATH, URI_CODE_ROOMS);

        // one room
        uriMatcher.addURI(PelladexProviderContract.CONTENT_AUTHORITY, Rooms.PATH + "/#", URI_CODE_ROOM);

        // all nodes
        uriMatcher.addURI(PelladexProviderContract.CONTENT_AUTHORITY, Nodes.PATH, URI_CODE_NODES);

        // one node
        uriMatcher.addURI(PelladexProviderContract.CONTENT_AUTHORITY, Nodes.PATH + "/#", URI_CODE_NODE);

        // all files
        uriMatcher.addURI(PelladexProviderContract.CONTENT_AUTHORITY, Files.PATH, URI_CODE_FILES);

        // one file
        uriMatcher.addURI(PelladexProviderContract.CONTENT_AUTHORITY, Files.PATH + "/#", URI_CODE_FILE);

        // all uploads
        uriMatcher.addURI(PelladexProviderContract.CONTENT_AUTHORITY, Uploads.PATH, URI_CODE_UPLOADS);

        // one upload
        uriMatcher.addURI(PelladexProviderContract.CONTENT_AUTHORITY, Uploads.PATH + "/#", URI_CODE_UPLOAD);

        // all downloads
        uriMatcher.addURI(PelladexProviderContract.CONTENT_AUTHORITY, Downloads.PATH, URI_CODE_DOWNLOADS);

        // one download
        uriMatcher.addURI(PelladexProviderContract.CONTENT_AUTHORITY, Downloads.PATH + "/#", URI_CODE_DOWNLOAD);

        // all image downloads
        uriMatcher.addURI(PelladexProviderContract.CONTENT_AUTHORITY, ImageDownloads.PATH, URI_CODE_IMAGE_DOWNLOADS);

        // one image download
        uriMatcher.addURI(PelladexProviderContract.CONTENT_AUTHORITY, ImageDownloads.PATH + "/#", URI_CODE_IMAGE_DOWNLOAD);
    }

    /**
     * Set in onCreate; each call fetches a readable or writable database from it instead of
     * holding one.
     */
    private DbHelper dbHelper;

    @Override
    public boolean onCreate() {
        this.dbHelper = new DbHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // An unknown URI throws instead of returning null.
        return determineType(uri);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Each lookup throws for an unknown URI before the database is opened.
        String table = determineTableName(uri);
        String where = determineWhereClause(uri, selection);
        // For a single-row URI the caller's selection and selectionArgs are dropped: nodes/42 is
        // queried with the clause _id = '42' and null args.
        String[] args = determineWhereArgs(uri, selectionArgs);

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        // Perform the query
        Cursor cursor = db.query(table, projection, where, args, null, null, sortOrder);

        if (getContext() != null) {
            // Inform all relevant elements about events linked to the cursor
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        String table = determineTableName(uri);
        // Called before the write, so an item URI, which determineContentUri rejects, throws
        // before anything is stored; insert accepts only collection URIs.
        Uri contentUri = determineContentUri(uri);

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        // Insert new row. On conflict replace existing one. Returns row ID of new record
        long id = db.replace(table, null, values);

        if (id < 0) {
            throw new ProviderException("Failed to insert row for " + uri);
        }

        // Get URI for the new row
        Uri rowUri = PelladexProviderContract.buildUri(contentUri, id);

        if (getContext() != null) {
            // Inform all relevant elements about events linked to the new row
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowUri;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = determineTableName(uri);
        String where = determineWhereClause(uri, selection);
        String[] args = determineWhereArgs(uri, selectionArgs);

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        // Perform the update
        int rowsUpdated = db.update(table, values, where, args);

        // Only a change to at least one row notifies, so an update that matches nothing wakes no
        // observers.
        if (getContext() != null && rowsUpdated != 0) {
            // Inform all relevant elements about event linked to affected rows
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        String table = determineTableName(uri);
        String where = determineWhereClause(uri, selection);
        String[] args = determineWhereArgs(uri, selectionArgs);

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        // Perform the deletion
        int rowsDeleted = db.delete(table, where, args);

        // The test uses the caller's selection, not the built clause, so any delete with a null
        // selection notifies even when nothing was removed, including every single-row delete that
        // passes none.
        if (getContext() != null && (selection == null || rowsDeleted != 0)) {
            // Inform all relevant elements about event linked to affected rows
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    private String determineType(Uri uri) {
        // Each code maps to the collection or item MIME type its contract class defines.
        switch (this.uriMatcher.match(uri)) {
            case URI_CODE_ROOMS:
                return Rooms.CONTENT_TYPE_DIR;

            case URI_CODE_ROOM:
                return Rooms.CONTENT_TYPE_ITEM;

            case URI_CODE_NODES:
                return Nodes.CONTENT_TYPE_DIR;

            case URI_CODE_NODE:
                return Nodes.CONTENT_TYPE_ITEM;

            case URI_CODE_FILES:
                return Files.CONTENT_TYPE_DIR;

            case URI_CODE_FILE:
                return Files.CONTENT_TYPE_ITEM;

            case URI_CODE_UPLOADS:
                return Uploads.CONTENT_TYPE_DIR;

            case URI_CODE_UPLOAD:
                return Uploads.CONTENT_TYPE_ITEM;

            case URI_CODE_DOWNLOADS:
                return Downloads.CONTENT_TYPE_DIR;

            case URI_CODE_DOWNLOAD:
                return Downloads.CONTENT_TYPE_ITEM;

            case URI_CODE_IMAGE_DOWNLOADS:
                return ImageDownloads.CONTENT_TYPE_DIR;

            case URI_CODE_IMAGE_DOWNLOAD:
                return ImageDownloads.CONTENT_TYPE_ITEM;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    private Uri determineContentUri(Uri uri) {
        // Only collection codes are handled; a single-row code falls to default and throws.
        switch (this.uriMatcher.match(uri)) {
            case URI_CODE_ROOMS:
                return Rooms.CONTENT_URI;

            case URI_CODE_NODES:
                return Nodes.CONTENT_URI;

            case URI_CODE_FILES:
                return Files.CONTENT_URI;

            case URI_CODE_UPLOADS:
                return Uploads.CONTENT_URI;

            case URI_CODE_DOWNLOADS:
                return Downloads.CONTENT_URI;

            case URI_CODE_IMAGE_DOWNLOADS:
                return ImageDownloads.CONTENT_URI;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Each table name equals the matching PATH in PelladexProviderContract.
     */
    private String determineTableName(Uri uri) {
        switch (this.uriMatcher.match(uri)) {
            case URI_CODE_ROOMS:
            case URI_CODE_ROOM:
                return "rooms";

            case URI_CODE_NODES:
            case URI_CODE_NODE:
                return "nodes";

            case URI_CODE_FILES:
            case URI_CODE_FILE:
                return "files";

            case URI_CODE_UPLOADS:
            case URI_CODE_UPLOAD:
                return "uploads";

            case URI_CODE_DOWNLOADS:
            case URI_CODE_DOWNLOAD:
                return "downloads";

            case URI_CODE_IMAGE_DOWNLOADS:
            case URI_CODE_IMAGE_DOWNLOAD:
                return "image_downloads";

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    private String determineWhereClause(Uri uri, String selection) {
        // Collection URIs return the caller's selection unchanged, where null means all rows;
        // single-row URIs ignore it and use the id that ContentUris.parseId reads from the last
        // segment.
        switch (this.uriMatcher.match(uri)) {
            case URI_CODE_ROOMS:
                return selection;

            case URI_CODE_ROOM:
                return "_id = '" + ContentUris.parseId(uri) + "'";

            case URI_CODE_NODES:
                return selection;

            case URI_CODE_NODE:
                return "_id = '" + ContentUris.parseId(uri) + "'";

            case URI_CODE_FILES:
                return selection;

            case URI_CODE_FILE:
                return "_id = '" + ContentUris.parseId(uri) + "'";

            case URI_CODE_UPLOADS:
                return selection;

            case URI_CODE_UPLOAD:
                return "_id = '" + ContentUris.parseId(uri) + "'";

            case URI_CODE_DOWNLOADS:
                return selection;

            case URI_CODE_DOWNLOAD:
                return "_id = '" + ContentUris.parseId(uri) + "'";

            case URI_CODE_IMAGE_DOWNLOADS:
                return selection;

            case URI_CODE_IMAGE_DOWNLOAD:
                return "_id = '" + ContentUris.parseId(uri) + "'";

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    private String[] determineWhereArgs(Uri uri, String[] args) {
        // Must stay in step with determineWhereClause: single-row clauses have no ? placeholders,
        // so their args are null, while collection URIs keep the caller's args for the caller's
        // own placeholders.
        switch (this.uriMatcher.match(uri)) {
            case URI_CODE_ROOMS:
                return args;

            case URI_CODE_ROOM:
                return null;

            case URI_CODE_NODES:
                return args;

            case URI_CODE_NODE:
                return null;

            case URI_CODE_FILES:
                return args;

            case URI_CODE_FILE:
                return null;

            case URI_CODE_UPLOADS:
                return args;

            case URI_CODE_UPLOAD:
                return null;

            case URI_CODE_DOWNLOADS:
                return args;

            case URI_CODE_DOWNLOAD:
                return null;

            case URI_CODE_IMAGE_DOWNLOADS:
                return args;

            case URI_CODE_IMAGE_DOWNLOAD:
                return null;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }
}
