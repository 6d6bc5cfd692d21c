/*
 * Wraps the app's default SharedPreferences as typed getters and setters and reacts to changes in
 * them. When a key is unset, the getters fall back to constants or to app resources. The setters
 * write with apply, which updates memory at once and notifies registered listeners. This object
 * registers itself as a listener in its constructor, so writing the server name, camera upload
 * flags, camera folder id or app icon key triggers onSharedPreferenceChanged. That method calls
 * reinitRetrofit, schedules or cancels the CameraObserver job, sends intents to
 * CameraUploadService or changes the app icon.
 */
package com.pelladex.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.pelladex.client.service.upload.CameraObserver;
import com.pelladex.client.service.upload.CameraUploadService;
import com.pelladex.client.util.ObjectUtils;

/*
 * PREFERENCES
 */
public class PelladexSettings implements SharedPreferences.OnSharedPreferenceChangeListener {

    /*
     * Preference categories
     */
    public static final String PREF_CAT_KEY_ACCOUNT = "pref_category_account";
    public static final String PREF_CAT_KEY_CAMERA_UPLOAD = "pref_category_camera_upload";
    public static final String PREF_CAT_KEY_ADVANCED = "pref_category_advanced";

    public static final String PREF_CAT_KEY_INFO = "pref_category_info";

    /*
     * Preference keys
     */
    public static final String PREF_KEY_SERVER_NAME = "pref_server_name";
    /**
     * Held as a String and parsed with Integer.parseInt when it changes.
     */
    public static final String PREF_KEY_APP_ICON = "pref_app_icon";

    /**
     * Held as an int, the ordinal of a LayoutType.
     */
    public static final String PREF_KEY_LAYOUT_TYPE = "pref_layout_type";

    public static final String PREF_KEY_PIN_CODE = "pref_pin_code";
    public static final String PREF_KEY_PIN_CODE_CHANGE = "pref_pin_code_change";
    /**
     * The lock timeout is held as a numeric String, not an int.
     */
    public static final String PREF_KEY_PIN_CODE_LOCK_TIMEOUT = "pref_pin_code_lock_timeout";
    public static final String PREF_KEY_FINGERPRINT_UNLOCK = "pref_fingerprint_unlock";

    /**
     * Changes to the first three camera upload keys are forwarded in onSharedPreferenceChanged;
     * the items key has no side effect there.
     */
    public static final String PREF_KEY_CAMERA_UPLOAD = "pref_camera_upload";
    public static final String PREF_KEY_CAMERA_UPLOAD_MOBILE = "pref_camera_upload_mobile";
    public static final String PREF_KEY_CAMERA_UPLOAD_FOLDER_ID = "pref_camera_upload_folder_id";
    public static final String PREF_KEY_CAMERA_UPLOAD_ITEMS = "pref_camera_upload_items";

    public static final String PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE = "pref_thumbnail_download_mobile";

    public static final String PREF_KEY_DOWNLOAD_CACHE_CLEAR = "pref_download_cache_clear";
    public static final String PREF_KEY_DOWNLOAD_CACHE_CURRENT_SIZE = "pref_download_cache_current_size";

    /*
     * Preference default values
     */
    private static final String PREF_DEFAULT_PIN_CODE = null;
    private static final boolean PREF_DEFAULT_FINGERPRINT_UNLOCK = false;
    /**
     * Parsed by getPinCodeLockTimeout, so "300" yields 300.
     */
    private static final String PREF_DEFAULT_PIN_CODE_LOCK_TIMEOUT = "300";

    private static final boolean PREF_DEFAULT_CAMERA_UPLOAD = false;
    private static final long PREF_DEFAULT_CAMERA_UPLOAD_FOLDER_ID = 0;
    /**
     * Stored as a string and parsed to an int on change. "1" is PelladexConstants.AppIcons.DEFAULT.
     */
    private static final String PREF_DEFAULT_APP_ICON = "1";
    /**
     * 0 is the ordinal of LayoutType.LIST.
     */
    private static final int PREF_DEFAULT_LAYOUT_TYPE = 0;

    public static final String PREF_KEY_SERVER_INFO = "pref_server_info";

    public static final String PREF_KEY_VERSION = "pref_version";
    public static final String PREF_KEY_SHOW_SOFTWARE_LICENSES = "pref_software_licenses";

    private PelladexApplication mApplication;

    /**
     * The app-wide default preferences file. Android holds registered listeners weakly, so this
     * object has to stay referenced for change callbacks to arrive.
     */
    private SharedPreferences mPreferences;

    /**
     * Constructor
     *
     */
    public PelladexSettings(PelladexApplication application) {

        // set application
        mApplication = application;

        // set preferences
        mPreferences = PreferenceManager.getDefaultSharedPreferences(application);

        // register for preference changes
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    /*
     * Getters and setters
     */
    public String getServerName() {
        // A null default tells an unset key apart from a stored value, so only an unset key falls
        // back to the resource. A stored empty string is returned as is.
        String value = mPreferences.getString(PREF_KEY_SERVER_NAME, null);

        if(value == null)
            value = mApplication.getString(R.string.pref_server_url);

        return value;
    }
    public void setServerName(String value) {
        // When the value differs from the stored one, apply fires onSharedPreferenceChanged, which
        // calls reinitRetrofit for this key.
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putString(PREF_KEY_SERVER_NAME, value);
        mEditor.apply();
    }

    public PelladexConstants.LayoutType getLayoutType() {
        // Any stored value other than 0 gives GRID, so 1 and an unexpected 5 both read as GRID.
        int value = mPreferences.getInt(PREF_KEY_LAYOUT_TYPE, PREF_DEFAULT_LAYOUT_TYPE);

        if(value == 0)
            return PelladexConstants.LayoutType.LIST;
        else
            return PelladexConstants.LayoutType.GRID;
    }
    public void setLayoutType(PelladexConstants.LayoutType value) {
        SharedPreferences.Editor mEditor = mPreferences.edit();
        // Stores the ordinal: LIST as 0, GRID as 1.
        mEditor.putInt(PREF_KEY_LAYOUT_TYPE, value.ordinal());
        mEditor.apply();
    }

    public String getPinCode() {
        return mPreferences.getString(PREF_KEY_PIN_CODE, PREF_DEFAULT_PIN_CODE);
    }

    public void setPinCode(String value) {
        SharedPreferences.Editor mEditor = mPreferences.edit();

        // A null PIN removes the key, so getPinCode falls back to its null default.
        if(value != null)
            mEditor.putString(PREF_KEY_PIN_CODE, value);
        else
            mEditor.remove(PREF_KEY_PIN_CODE);

        mEditor.apply();
    }

    public boolean isFingerprintUnlockEnabled() {
        return mPreferences.getBoolean(PREF_KEY_FINGERPRINT_UNLOCK, PREF_DEFAULT_FINGERPRINT_UNLOCK);
    }

    public void setFingerprintUnlockEnabled(boolean value) {
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putBoolean(PREF_KEY_FINGERPRINT_UNLOCK, value);
        mEditor.apply();
    }

    public int getPinCodeLockTimeout() {
        String value = mPreferences.getString(PREF_KEY_PIN_CODE_LOCK_TIMEOUT, PREF_DEFAULT_PIN_CODE_LOCK_TIMEOUT);
        // Integer.parseInt throws NumberFormatException if the stored string is not a whole
        // number.
        return Integer.parseInt(value);
    }

    public void setPinCodeLockTimeout(int value) {
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putString(PREF_KEY_PIN_CODE_LOCK_TIMEOUT, String.valueOf(value));
        mEditor.apply();
    }

    public boolean isCameraUploadEnabled() {
        return mPreferences.getBoolean(PREF_KEY_CAMERA_UPLOAD, PREF_DEFAULT_CAMERA_UPLOAD);
    }

    public void setCameraUploadEnabled(boolean value) {
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putBoolean(PREF_KEY_CAMERA_UPLOAD, value);
        mEditor.apply();
    }

    public PelladexConstants.CameraUploadItems getCameraUploadItems() {
        // Null means the key was never written, in which case the string resource supplies the
        // default.
        String value = mPreferences.getString(PREF_KEY_CAMERA_UPLOAD_ITEMS, null);

        // return default value if null
        if(value == null)
            value = mApplication.getResources().getString(R.string.pref_camera_upload_items);

        // prepare value
        value = value.toUpperCase();

        // equalize
        for(PelladexConstants.CameraUploadItems items : PelladexConstants.CameraUploadItems.values()) {
            // Compares upper-cased text with the enum names, so a stored "photos" becomes "PHOTOS"
            // and matches PHOTOS. A value that matches nothing returns ALL.
            if(ObjectUtils.equals(items.name(), value))
                return items;
        }

        // return default value
        return PelladexConstants.CameraUploadItems.ALL;
    }

    /**
     * contains separates never-set from false, so the boolean resource default applies only until
     * a value is written.
     */
    public boolean isCameraUploadMobile() {

        // return preference if set
        if(mPreferences.contains(PREF_KEY_CAMERA_UPLOAD_MOBILE))
            return mPreferences.getBoolean(PREF_KEY_CAMERA_UPLOAD_MOBILE, false);

        // else return default value
        return mApplication.getResources().getBoolean(R.bool.pref_camera_upload_mobile);
    }

    public void setCameraUploadMobile(boolean value) {
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putBoolean(PREF_KEY_CAMERA_UPLOAD_MOBILE, value);
        mEditor.apply();
    }

    public long getCameraUploadFolderId() {
        // Defaults to 0, the root node id.
        return mPreferences.getLong(PREF_KEY_CAMERA_UPLOAD_FOLDER_ID, PREF_DEFAULT_CAMERA_UPLOAD_FOLDER_ID);
    }

    public void setCameraUploadFolderId(long value) {
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putLong(PREF_KEY_CAMERA_UPLOAD_FOLDER_ID, value);
        mEditor.apply();
    }

    /**
     * Uses the same contains check as isCameraUploadMobile, but falls back to its own boolean
     * resource.
     */
    public boolean isThumbnailDownloadMobile() {

        // return preference if set
        if(mPreferences.contains(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE))
            return mPreferences.getBoolean(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE, false);

        // else return default value
        return mApplication.getResources().getBoolean(R.bool.pref_thumbnail_download_mobile);
    }

    public void setThumbnailDownloadMobile(boolean value) {
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putBoolean(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE, value);
        mEditor.apply();
    }

    /**
     * Preference on change listener
     *
     * @param sharedPreferences SharedPreferences
     * @param key String
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these five keys cause side effects; changes to any other key in the file are
        // ignored here.
        switch(key) {
            case PREF_KEY_SERVER_NAME:
                mApplication.reinitRetrofit();
                break;
            case PREF_KEY_CAMERA_UPLOAD:
                // Reads through isCameraUploadEnabled, so a removed key counts as disabled.
                handleChangeCameraUpload(isCameraUploadEnabled());
                break;
            case PREF_KEY_CAMERA_UPLOAD_MOBILE:
                // A removed key is forwarded as false.
                handleChangeCameraUploadMobile(sharedPreferences.getBoolean(key, false));
                break;
            case PREF_KEY_CAMERA_UPLOAD_FOLDER_ID:
                // A removed key is forwarded as folder id 0.
                handleChangeCameraFolderId(sharedPreferences.getLong(key, 0));
                break;
            case PREF_KEY_APP_ICON:
                String value = sharedPreferences.getString(key, PREF_DEFAULT_APP_ICON);
                // A removed key parses the default "1", and a non-numeric string makes parseInt
                // throw.
                handleChangeAppIcon(Integer.parseInt(value));
                break;
        }
    }

    /**
     * Handle camera upload change
     *
     * @param enabled boolean
     */
    private void handleChangeCameraUpload(boolean enabled) {

        // schedule job if camera upload is enabled (android 7.0 Observer interface)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The CameraObserver job is used only on Android 7.0 (API 24) and later; older
            // versions get only the service intent below.
            if (enabled)
                CameraObserver.schedule(mApplication);
            else
                CameraObserver.cancel(mApplication);
        }

        // start or cancel service with proper action
        Intent cameraUploadServiceIntent = new Intent(mApplication, CameraUploadService.class);

        // The service is started either way, with a START action when enabled and a CANCEL action
        // when disabled.
        if(enabled)
            cameraUploadServiceIntent.setAction("de.ima.sharev4.action.START");
        else
            cameraUploadServiceIntent.setAction("de.ima.sharev4.action.CANCEL");

        mApplication.startService(cameraUploadServiceIntent);
    }

    /**
     * Handle camera upload mobile change
     *
     * @param enabled boolean
     */
    private void handleChangeCameraUploadMobile(boolean enabled) {
        Intent uploadServiceIntent = new Intent(mApplication, CameraUploadService.class);
        uploadServiceIntent.setAction("de.ima.sharev4.action.CONFIG_CHANGE_UPLOAD_MOBILE");
        // The new value travels as a boolean extra under CONFIG_NEW_VALUE. The folder change below
        // uses the same extra name with a long, so the reader must pick the type from the action.
        uploadServiceIntent.putExtra("CONFIG_NEW_VALUE", enabled);
        mApplication.startService(uploadServiceIntent);
    }

    /**
     * Handle camera upload folder id change
     *
     * @param folderId long
     */
    private void handleChangeCameraFolderId(long folderId) {
        Intent uploadServiceIntent = new Intent(mApplication, CameraUploadService.class);
        uploadServiceIntent.setAction("de.ima.sharev4.action.CONFIG_CHANGE_UPLOAD_FOLDER");
        uploadServiceIntent.putExtra("CONFIG_NEW_VALUE", folderId);
        mApplication.startService(uploadServiceIntent);
    }

    /**
     * Handle app icon change
     *
     * @param appIcon int
     */
    private void handleChangeAppIcon(int appIcon) {
        // Passes the parsed int straight to the application; no range check is done here.
        mApplication.changeAppIcon(appIcon);
    }
}
