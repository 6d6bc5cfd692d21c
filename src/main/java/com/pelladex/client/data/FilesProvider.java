/*
 * Exposes two directories below the app's files directory to other apps through content URIs of
 * the form <downloads|uploads>/<name>. openFile and query resolve the URI with getFile, which
 * rejects any other shape. Downloads are named by node id, so getType and query look the node up
 * in the node provider to recover its real name and MIME type. openFile forces read-only access
 * for downloads, and insert, update and delete throw.
 */
package com.pelladex.client.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.pelladex.client.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves the files of FilesProviderContract: downloads read-only to the viewer that opens them,
 * uploads also writable for the camera that takes a photo into them.
 */
public class FilesProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        String extension;
        // Download files have no extension on disk, so it comes from the node row; upload files
        // carry it in their own name.
        if (FilesProviderContract.Downloads.PATH.equals(uri.getPathSegments().get(0))) {
            extension = getNodeNameAndExtension(uri)[1];
        } else {
            extension = FileUtils.getExtensionFromName(uri.getLastPathSegment());
        }
        // Yields null when the extension is null or unknown to MimeTypeMap.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Cached files are named by node id: returns the node's name and extension (nulls for an
     * unknown node).
     */
    private String[] getNodeNameAndExtension(Uri uri) {
        String[] nameAndExtension = new String[2];
        // The last segment must be a decimal node id, e.g. downloads/17 looks up node 17; a
        // non-numeric segment makes Long.parseLong throw.
        Cursor cursor = getContext().getContentResolver().query(
                PelladexProviderContract.Nodes.buildUri(Long.parseLong(uri.getLastPathSegment())),
                PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            // In PROJECTION_BASIC, positions 2 and 3 are name and extension.
            nameAndExtension[0] = cursor.getString(2);
            nameAndExtension[1] = cursor.getString(3);
        }
        if (cursor != null) {
            cursor.close();
        }
        return nameAndExtension;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // getFile runs first, so a rejected URI throws FileNotFoundException before the mode is
        // parsed.
        File file = getFile(uri);
        // Downloads are only read; an upload file is also written (camera)
        if (FilesProviderContract.Downloads.PATH.equals(file.getParentFile().getName())) {
            // Replacing the caller's mode means even a "rw" request on a download gets a read-only
            // descriptor.
            mode = "r";
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = getFile(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String name = file.getName();
        if (FilesProviderContract.Downloads.PATH.equals(file.getParentFile().getName())) {
            String[] node = getNodeNameAndExtension(uri);
            if (node[0] != null) {
                // A node named report with extension pdf gives report.pdf, a null extension gives
                // just report, and an unknown node keeps the file name, which is the node id.
                name = node[1] != null ? node[0] + "." + node[1] : node[0];
            }
        }
        // The projection argument is not applied; callers always get exactly display name and
        // size.
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        cursor.addRow(new Object[] { name, file.length() });
        return cursor;
    }

    private File getFile(Uri uri) throws FileNotFoundException {
        // Only <downloads|uploads>/<name> directly below the app's files directory
        List<String> segments = uri.getPathSegments();
        // Accepts exactly two segments: a known directory first, then a name that holds no slash
        // and does not start with a dot. uploads/photo.jpg passes; uploads/.x and downloads/a/b
        // fail.
        if (segments.size() != 2 || !(FilesProviderContract.Downloads.PATH.equals(segments.get(0))
                || FilesProviderContract.Uploads.PATH.equals(segments.get(0)))
                || segments.get(1).contains("/") || segments.get(1).startsWith(".")) {
            throw new FileNotFoundException("Unknown URI '" + uri + "'!");
        }
        return new File(new File(getContext().getFilesDir(), segments.get(0)), segments.get(1));
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
