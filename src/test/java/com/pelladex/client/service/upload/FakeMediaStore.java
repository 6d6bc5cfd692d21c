/*
 * Stands in for the media store in tests with an in-memory SQLite table shaped like the media
 * files table. add writes the bytes to a real file and inserts a row whose _data column points to
 * that file. query and openFile find rows either by the caller's selection or, for a URI ending in
 * an id, by that id alone, and openFile then opens the _data file for reading. Deletes and updates
 * change nothing and report zero rows.
 */
package com.pelladex.client.service.upload;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The media store's "external" files table in memory (authority "media"): query, insert and
 * reading an item's bytes from its _data file.
 */
public class FakeMediaStore extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so every provider instance starts empty and row
        // ids start at 1.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, "
                + "mime_type TEXT, _size INTEGER, media_type INTEGER)");
        return true;
    }

    /** Adds a file of the given media type with these bytes; returns its id. */
    public long add(File dir, String name, int mediaType, byte[] bytes) throws IOException {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", name);
        // Any media type other than image gets the video MIME type.
        values.put("mime_type", mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? "image/jpeg" : "video/mp4");
        values.put("_size", bytes.length);
        values.put("media_type", mediaType);
        // Goes through insert, so the returned id is the SQLite row id that insert appended to the
        // external files URI.
        return ContentUris.parseId(insert(MediaStore.Files.getContentUri("external"), values));
    }

    private static String itemSelection(Uri uri) {
        // The external files URI has two path segments (external, file) and adds no selection; an
        // item URI such as external/file/5 has three and yields "_id = 5".
        return uri.getPathSegments().size() > 2 ? "_id = " + ContentUris.parseId(uri) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String item = itemSelection(uri);
        // For an item URI the caller's selection and arguments are ignored.
        return mDb.query("files", projection, item != null ? item : selection, item != null ? null : selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert("files", null, values));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
        try {
            // No row for the id means there is no file to open.
            if (!cursor.moveToNext()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The file is always opened read-only, whatever mode was requested.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            cursor.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
