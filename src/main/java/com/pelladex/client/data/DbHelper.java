/*
 * Defines the SQLite schema of the app's local store and builds it on first open. onCreate runs
 * every CREATE TABLE statement in array order, then seeds the root node row. SQLiteOpenHelper
 * opens the database lazily, so none of this runs until a caller first asks for a readable or
 * writable database.
 */
package com.pelladex.client.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the app's database. Column order follows the projections in DbContract. The nodes table
 * holds the root row with _id 0 (parent_id NULL), the parent of all top-level rooms.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "pelladex.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file; raising it
     * makes the framework call onUpgrade instead of onCreate on existing installs.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Permission flags shared by rooms and nodes, in the same order as the tail of
     * RoomEntry.PROJECTION_ALL and the permission block of NodeEntry.PROJECTION_ALL.
     */
    private static final String PERMISSION_COLUMNS = "manage INTEGER, read_node INTEGER, "
            + "create_node INTEGER, change_node INTEGER, delete_node INTEGER, "
            + "manage_dl_share INTEGER, manage_ul_share INTEGER, read_recycle_bin INTEGER, "
            + "restore_recycle_bin INTEGER, delete_recycle_bin INTEGER";

    /**
     * Shared by downloads and image_downloads, in the order of DownloadEntry.PROJECTION_ALL after
     * _id.
     */
    private static final String TRANSFER_COLUMNS = "created_at INTEGER, status INTEGER, "
            + "bytes_read INTEGER, bytes_total INTEGER, error_code INTEGER";

    /**
     * download_status and has_thumbnail are NOT NULL with default 0, so inserts that leave them
     * out, like the root row, still succeed.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE auth_data (_id INTEGER PRIMARY KEY, user_name TEXT, password TEXT, "
                    + "method TEXT, language TEXT)",
            "CREATE TABLE auth_token (_id INTEGER PRIMARY KEY, access_token TEXT, "
                    + "refresh_token TEXT)",
            "CREATE TABLE server_data (_id INTEGER PRIMARY KEY, version TEXT, auth_methods TEXT, "
                    + "allow_weak_passwords INTEGER, eula_active INTEGER)",
            "CREATE TABLE user (_id INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, "
                    + "email TEXT, needs_accept_eula INTEGER, needs_change_user_name INTEGER, "
                    + "needs_change_password INTEGER, has_encryption_enabled INTEGER)",
            "CREATE TABLE encryption_password (_id INTEGER PRIMARY KEY, password TEXT)",
            "CREATE TABLE rooms (_id INTEGER PRIMARY KEY, name TEXT, client_version INTEGER, "
                    + "server_version INTEGER, parent_id INTEGER, parent_path TEXT, "
                    + PERMISSION_COLUMNS + ")",
            "CREATE TABLE nodes (_id INTEGER PRIMARY KEY, type TEXT, name TEXT, extension TEXT, "
                    + "size INTEGER, client_version INTEGER, server_version INTEGER, "
                    + "count_children INTEGER, parent_id INTEGER, parent_path TEXT, hash TEXT, "
                    + "created_at TEXT, created_by TEXT, changed_at TEXT, changed_by TEXT, "
                    + "classification INTEGER, notes TEXT, "
                    + "count_upload_shares INTEGER DEFAULT 0, "
                    + "count_download_shares INTEGER DEFAULT 0, "
                    + "is_encrypted INTEGER DEFAULT 0, is_favorite INTEGER DEFAULT 0, "
                    + PERMISSION_COLUMNS + ", "
                    + "download_status INTEGER NOT NULL DEFAULT 0, "
                    + "has_thumbnail INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE files (_id INTEGER PRIMARY KEY)",
            "CREATE TABLE uploads (_id INTEGER PRIMARY KEY, batch_id INTEGER, parent_id INTEGER, "
                    + "uri TEXT, name TEXT, created_at INTEGER, status INTEGER, "
                    + "bytes_send INTEGER, bytes_total INTEGER, error_code INTEGER)",
            "CREATE TABLE downloads (_id INTEGER PRIMARY KEY, " + TRANSFER_COLUMNS + ")",
            "CREATE TABLE image_downloads (_id INTEGER PRIMARY KEY, " + TRANSFER_COLUMNS + ")"
    };

    public DbHelper(Context context) {
        // The null cursor factory makes the helper use the default SQLiteCursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside its own transaction, so a failing statement leaves
        // no partial schema behind.
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }

        // Root node: the parent of all top-level rooms
        db.execSQL("INSERT INTO nodes (_id, type, name, parent_id, parent_path, is_encrypted, "
                + "read_node) VALUES (0, 'root', '', NULL, '/', 0, 1)");
    }

    /**
     * Called only when DATABASE_VERSION is above the stored version; with version 1 it is not
     * reached.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one
    }
}
