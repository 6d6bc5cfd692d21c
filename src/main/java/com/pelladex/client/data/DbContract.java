/*
 * Holds the column projections of the local tables, one nested class per table, each taking _ID
 * from BaseColumns. Callers pass a PROJECTION array to a query and then read the cursor by
 * position, so an array's order and the matching CREATE TABLE in DbHelper must change together.
 */
package com.pelladex.client.data;

import android.provider.BaseColumns;

/**
 * Column lists of the database tables. The order of each projection is the order callers read the
 * cursor columns by index. The entry classes stay open, so PelladexProviderContract's classes can
 * extend them.
 */
public class DbContract {

    public static class AuthDataEntry implements BaseColumns {
        public static final String[] PROJECTION_ALL = {_ID, "user_name", "password", "method",
                "language"};
    }

    public static class AuthTokenEntry implements BaseColumns {
        public static final String[] PROJECTION_ALL = {_ID, "access_token", "refresh_token"};
    }

    public static class ServerDataEntry implements BaseColumns {
        public static final String[] PROJECTION_ALL = {_ID, "version", "auth_methods",
                "allow_weak_passwords", "eula_active"};
    }

    public static class UserEntry implements BaseColumns {
        public static final String[] PROJECTION_ALL = {_ID, "first_name", "last_name", "email",
                "needs_accept_eula", "needs_change_user_name", "needs_change_password",
                "has_encryption_enabled"};
    }

    public static class EncryptionPasswordEntry implements BaseColumns {
        public static final String[] PROJECTION_ALL = {_ID, "password"};
    }

    public static class RoomEntry implements BaseColumns {
        public static final String[] PROJECTION_ALL = {_ID, "name", "client_version",
                "server_version", "parent_id", "parent_path", "manage", "read_node", "create_node",
                "change_node", "delete_node", "manage_dl_share", "manage_ul_share",
                "read_recycle_bin", "restore_recycle_bin", "delete_recycle_bin"};
    }

    public static class NodeEntry implements BaseColumns {
        /**
         * Short node projection that other code reads by position: index 0 is _id, 1 type, 2 name,
         * 3 extension and 4 size. FilesProvider and PelladexDocumentsProvider break if a column is
         * inserted before these.
         */
        public static final String[] PROJECTION_BASIC = {_ID, "type", "name", "extension", "size",
                "client_version", "server_version", "parent_id", "parent_path", "is_encrypted"};

        /**
         * Full node row. count_children sits between server_version and parent_id, so from
         * position 7 on the indexes differ from PROJECTION_BASIC: parent_id is 8 here and 7 there.
         */
        public static final String[] PROJECTION_ALL = {_ID, "type", "name", "extension", "size",
                "client_version", "server_version", "count_children", "parent_id", "parent_path",
                "hash", "created_at", "created_by", "changed_at", "changed_by", "classification",
                "notes", "count_upload_shares", "count_download_shares", "is_encrypted",
                "is_favorite", "manage", "read_node", "create_node", "change_node", "delete_node",
                "manage_dl_share", "manage_ul_share", "read_recycle_bin", "restore_recycle_bin",
                "delete_recycle_bin", "download_status", "has_thumbnail"};
    }

    /**
     * Carries only _ID, as the files table in DbHelper has no other column either.
     */
    public static class FileEntry implements BaseColumns {
    }

    public static class UploadEntry implements BaseColumns {
        /**
         * Uploads have batch, parent, uri and name columns and count bytes_send, so this list
         * differs from the shared download column list.
         */
        public static final String[] PROJECTION_ALL = {_ID, "batch_id", "parent_id", "uri", "name",
                "created_at", "status", "bytes_send", "bytes_total", "error_code"};
    }

    public static class DownloadEntry implements BaseColumns {
        public static final String[] PROJECTION_ALL = {_ID, "created_at", "status", "bytes_read",
                "bytes_total", "error_code"};
    }

    public static class ImageDownloadEntry implements BaseColumns {
        /**
         * Refers to the same array object as DownloadEntry, matching image_downloads being built
         * from the same TRANSFER_COLUMNS; changing that array's contents changes both projections.
         */
        public static final String[] PROJECTION_ALL = DownloadEntry.PROJECTION_ALL;
    }
}
