/*
 * Collects the app's shared constant values in one holder: date pattern strings, decimal size and
 * millisecond time multipliers, job and notification ids, node, conflict and OAuth string codes,
 * integer status codes, and extension lists used to sort files into types. Nested interfaces group
 * related int or String constants. PelladexSettings and PelladexGlobals turn stored or resource
 * strings into the enums by matching the upper-cased text against the enum names.
 */
package com.pelladex.client;

public class PelladexConstants {

    // global constants
    public static final String DATE_FORMAT_DB = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Both view patterns start with day, abbreviated month and year, and the long one adds the
     * 24-hour time. The database pattern above is the ISO-style form with a literal T and no zone.
     */
    public static final String DATE_FORMAT_VIEW_SHORT = "d. MMM yyyy";
    public static final String DATE_FORMAT_VIEW_LONG = "d. MMM yyyy, HH:mm";
    /**
     * Uses underscores and hyphens in place of spaces and colons, so a formatted time can be part
     * of a file name.
     */
    public static final String DATE_FORMAT_FILE = "yyyy-MM-dd_HH-mm-ss";

    /**
     * Standard OAuth token type, used as the prefix of an Authorization header value.
     */
    public static final String OAUTH_TOKEN_TYPE = "Bearer";

    /**
     * Sizes are decimal, not binary: 1 MB here is 1,000,000 bytes, not 1,048,576.
     */
    public static final long KB = 1000;
    public static final long MB = 1000000;
    public static final long GB = 1000000000;

    /**
     * Time units are in milliseconds, so HOUR is 60 * 60 * 1000 = 3,600,000.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;

    public interface JobIds {
        int CAMERA_OBSERVER = 1;
    }

    public interface NotificationIds {
        int UPLOAD_NOTIFIER = 1;
        /**
         * Each notification kind has its own id, so posting one does not replace another on
         * Android.
         */
        int CAMERA_UPLOAD_NOTIFIER = 2;
        int DOCUMENT_PROVIDER_NOTIFIER = 3;
        int AUDIO_PLAYER_NOTIFIER = 4;
    }

    // nodes
    public interface NodeIds {
        /**
         * The camera upload folder id in PelladexSettings also defaults to 0, the same value as
         * this root id.
         */
        long ROOT = 0;
    }

    public interface NodeTypes {
        String ROOT = "root";
        String FOLDER = "folder";
        String FILE = "file";
        String ROOM = "room";
    }

    public interface NodeClassification {
        /**
         * Levels rise from 1 to 4 with stricter confidentiality.
         */
        int PUBLIC = 1;
        int INTERNAL = 2;
        int CONFIDENTIAL = 3;
        int STRICTLY_CONFIDENTIAL = 4;
    }

    public interface ResolutionStrategy {
        String AUTO_RENAME = "autorename";
        String OVERWRITE = "overwrite";
        String FAIL = "fail";
    }

    // oauth
    public interface OAuthGrantTypes {
        String PASSWORD = "password";
        String AUTHORIZATION_CODE = "authorization_code";
        String REFRESH_TOKEN = "refresh_token";
        String IMPLICIT = "implicit";
    }

    // user account
    public interface AuthMethods {
        String SQL = "sql";
        String AD = "active_directory";
        String RADIUS = "radius";
    }

    public interface SystemConfigs {
        String EULA_ACTIVE = "eula_active";
        String ALLOW_WEAK_PASSWORDS = "allow_system_global_weak_password";
    }

    // web ui
    public interface WebUiPaths {
        String SHARE_DOWNLOAD_LINK = "/#/public/shares-downloads";
    }

    // app icons
    public interface AppIcons {
        /**
         * PelladexSettings stores the icon as a string and parses it to one of these ints. Its
         * default "1" is DEFAULT.
         */
        int DEFAULT = 1;
        int RED = 2;
        int WHITE = 3;
    }

    // java enums
    public enum CameraUploadItems {
        ALL,
        PHOTOS
    }

    public enum FileType {
        AUDIO,
        IMAGE,
        TEXT,
        VIDEO,
        UNKNOWN
    }

    public enum FileFilter {
        NONE,
        AUDIO,
        DOCUMENT,
        IMAGE,
        VIDEO
    }

    public enum LayoutType {
        /**
         * PelladexSettings stores the ordinal and reads 0 as LIST and any other value as GRID, so
         * reordering these entries changes what stored values mean.
         */
        LIST,
        GRID
    }

    public enum SortMethod {
        /**
         * PelladexGlobals picks its default by comparing the upper-cased sort order resource with
         * these names, so a renamed entry must still match that resource.
         */
        NAME,
        EXTENSION,
        LAST_MODIFIED,
        SIZE_USED
    }

    // upload
    public interface UploadStatus {
        /**
         * Download codes share values 0 to 6 with these upload codes and add PINNED as 7.
         */
        int NONE = 0;
        int CREATED = 1;
        int STARTED = 2;
        int RUNNING = 3;
        int CANCELED = 4;
        int FINISHED = 5;
        int FAILED = 6;
    }

    // download
    public interface DownloadStatus {
        int NONE = 0;
        int CREATED = 1;
        int STARTED = 2;
        int RUNNING = 3;
        int CANCELED = 4;
        int FINISHED = 5;
        int FAILED = 6;
        int PINNED = 7;
    }

    // thumbnail
    public interface ThumbnailStatus {
        /**
         * The corrupted case is negative, below the no-thumbnail value 0.
         */
        int CORRUPTED_IMAGE = -1;
        int HAS_NO_THUMBNAIL = 0;
        int HAS_THUMBNAIL = 1;
    }

    // file extensions
    public interface FileExtensions {
        /**
         * Extensions are lower case without the dot. "ogg" is in both AUDIO and VIDEO, so a lookup
         * that checks both lists can match either.
         */
        String[] AUDIO = {"aac", "m4a", "mid", "midi", "mp3", "mpa", "ogg", "voc", "wav", "wma"};
        String[] IMAGE = {"bmp", "gif", "jpg", "jpeg", "png", "psd", "tif", "tiff", "xcf"};
        String[] PDF = {"pdf"};
        String[] VIDEO = {"avi", "flv", "m4v", "mkv", "mp4", "mov", "mpg", "ogg", "vob", "webm", "wmv"};
        String[] EXCEL = {"xls", "xlsm", "xlsx"};
        String[] POWERPOINT = {"ppt", "pptm", "pptx"};
        String[] TEXT = {"txt"};
        String[] WORD = {"doc", "docm", "docx"};
    }

    public interface FileCategories {
        String[] AUDIO = {"aac", "m4a", "mid", "midi", "mp3", "mpa", "ogg", "voc", "wav", "wma"};
        /**
         * DOCUMENT is the union of the WORD, PDF, POWERPOINT, TEXT and EXCEL extension lists, in
         * alphabetical order.
         */
        String[] DOCUMENT = {"doc", "docm", "docx", "pdf", "ppt", "pptm", "pptx", "txt", "xls", "xlsm", "xlsx"};
        String[] IMAGE = {"bmp", "gif", "jpg", "jpeg", "png", "psd", "tif", "tiff", "xcf"};
        String[] TEXT = {"txt"};
        String[] VIDEO = {"avi", "flv", "m4v", "mkv", "mp4", "mov", "mpg", "ogg", "vob", "webm", "wmv"};
    }

    public interface SupportedFileExtensions {
        /**
         * These are narrower subsets of the lists above, except that VIDEO includes "3gp", which
         * FileExtensions.VIDEO lacks.
         */
        String[] AUDIO = {"aac", "m4a", "mp3", "ogg", "wav"};
        String[] IMAGE = {"bmp", "gif", "jpeg", "jpg", "png"};
        String[] VIDEO = {"3gp", "m4v", "mkv", "mov", "mp4", "webm"};
    }

    // file paths
    public interface FilePaths {
        /**
         * Plain directory names with no path separators.
         */
        String DOWNLOADS = "downloads";
        String IMAGES = "images";
        String THUMBNAILS = "thumbnails";
        String UPLOADS = "uploads";
    }
}
