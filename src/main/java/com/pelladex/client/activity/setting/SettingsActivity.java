/*
 * Runs the general settings screen: it hosts a SettingsFragment and turns that fragment's user
 * actions into changes on the shared settings and states holders. onStart turns off fingerprint
 * unlock and camera upload when what they need is gone: enrolled fingerprints, storage read
 * permission, or an existing upload folder. onResume refreshes enabled flags and summaries and
 * registers a receiver that refreshes the cache size when deletion events arrive. Changes that
 * need more input go through child activities (PIN entry, folder picker), the runtime permission
 * request or confirmation dialogs, and come back through onActivityResult,
 * onRequestPermissionsResult and the decision dialog callbacks. Cache clearing is handed to
 * background services by intent action.
 */
package com.pelladex.client.activity.setting;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexSettings;
import com.pelladex.client.PelladexStates;
import com.pelladex.client.R;
import com.pelladex.client.activity.applock.AppLockActivity;
import com.pelladex.client.activity.applock.AppLockSecuredActivity;
import com.pelladex.client.activity.directory.PickerActivity;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.service.download.CacheService;
import com.pelladex.client.service.download.ThumbnailService;
import com.pelladex.client.util.FormatUtils;
import com.pelladex.client.view.DecisionDialogFragment;

import java.io.File;

/**
 * Activity implementation for the apps general settings.
 */
public class SettingsActivity extends AppLockSecuredActivity implements DecisionDialogFragment.DecisionDialogListener {
    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();

    // Fragment tags
    private static final String FRAGMENT_TAG_SETTINGS = "settings_fragment";
    /**
     * Tags name which confirmation dialog was answered; onDecisionDialogOk and
     * onDecisionDialogCancel switch on them, so each value must stay unique.
     */
    private static final String FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING = "camera_upload_existing_fragment";
    private static final String FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE = "camera_upload_mobile_fragment";
    private static final String FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE = "thumbnail_download_mobile_fragment";
    private static final String FRAGMENT_TAG_CLEAR_DOWNLOAD_CACHE = "clear_download_cache_fragment";
    private static final String FRAGMENT_TAG_CLEAR_THUMBNAILS = "clear_thumbnails_fragment";

    // Request code
    private static final int REQUEST_CODE_PIN_CODE_ACTIVATE = 0;
    /**
     * Request codes tell results apart in onActivityResult and onRequestPermissionsResult, so each
     * value must be different.
     */
    private static final int REQUEST_CODE_PIN_CODE_CHANGE = 1;
    private static final int REQUEST_CODE_PIN_CODE_DEACTIVATE = 2;
    private static final int REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER = 3;
    private static final int REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS = 4;

    /**
     * Set from the application in onCreate; every other method relies on onCreate having run
     * first.
     */
    private PelladexApplication mApplication;
    private PelladexSettings mSettings;
    private PelladexStates mStates;

    /**
     * Holds either the fragment found by tag after recreation or a new one added in onCreate;
     * every update and enable helper writes to it.
     */
    private SettingsFragment mSettingsFragment;

    /**
     * Refreshes the cache size summary when either deletion event arrives; any other action falls
     * through the switch and is ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "de.ima.sharev4.event.CACHE_DELETED":
                case "de.ima.sharev4.event.THUMBNAILS_DELETED":
                    updateCacheSizeSummary();
                    break;
            }
        }
    };
    /**
     * Guards unregisterReceiver so that a pause without a prior registration never reaches the
     * framework unregister call.
     */
    private boolean mIsReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onCreate");

        // Get application
        mApplication = (PelladexApplication) getApplication();

        // Get settings and states holder
        mSettings = mApplication.getSettings();
        mStates = mApplication.getStates();

        // Restore objects
        mSettingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG_SETTINGS);

        // Initialize objects
        if (mSettingsFragment == null) {
            Bundle args = new Bundle();
            // Passes feature flags to the fragment: app lock and camera upload come from boolean
            // resources, fingerprint from the hardware check.
            args.putBoolean("app_lock_enabled", getResources().getBoolean(R.bool.app_lock_enabled));
            args.putBoolean("fingerprint_hardware_available", mApplication.getAppLockHelper().isFingerprintHardwareAvailable());
            args.putBoolean("camera_upload_enabled", getResources().getBoolean(R.bool.camera_upload_enabled));

            mSettingsFragment = new SettingsFragment();
            mSettingsFragment.setArguments(args);

            // Places the fragment in the activity's root content view under the tag that the
            // lookup above uses.
            getFragmentManager().beginTransaction().replace(android.R.id.content, mSettingsFragment, FRAGMENT_TAG_SETTINGS).commit();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v(LOG_TAG, "STATE: onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "STATE: onStart");

        // If fingerprints are not enrolled anymore
        if (!mApplication.getAppLockHelper().isFingerprintEnrolled()) {
            // Deactivate fingerprint unlock
            mSettings.setFingerprintUnlockEnabled(false);
        }

        if (!mApplication.hasReadExternalStoragePermission()) {
            // Deactivate camera upload
            mSettings.setCameraUploadEnabled(false);
            // Only this branch pushes the new state to the camera upload preference; the folder
            // check below changes the settings without refreshing it.
            updateCameraUploadPref();
        }

        // If the stored folder id no longer resolves to a provider row, upload is turned off and
        // the id is reset to 0, the value the enable and picker flows treat as no folder chosen.
        if (!existsNode(mSettings.getCameraUploadFolderId())) {
            // Deactivate camera upload
            mSettings.setCameraUploadEnabled(false);

            // Set folder id to default
            mSettings.setCameraUploadFolderId(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "STATE: onResume");

        // Register receiver
        registerReceiver();

        // Update app lock activate title
        updateAppLockActivateTitle();

        // Enable pin code change preference
        enablePinCodeChangePref();

        // Enable fingerprint unlock preference
        enableFingerprintUnlockPref();

        // Enable timeout preference
        enablePinCodeLockTimeoutPref();

        // The summary comes from getNodePath, which queries the content provider on the calling
        // thread.
        updateCameraUploadFolderSummary();
        // Update cache size summary
        updateCacheSizeSummary();
        updateServerSummary();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "STATE: onPause");

        // Unregister receiver
        unregisterReceiver();
    }

    private void registerReceiver() {
        // Create filter
        IntentFilter filter = new IntentFilter();
        filter.addAction("de.ima.sharev4.event.CACHE_DELETED");
        filter.addAction("de.ima.sharev4.event.THUMBNAILS_DELETED");

        // Register receiver
        registerReceiver(mReceiver, filter);
        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        if (mIsReceiverRegistered) {
            // Unregister receiver
            unregisterReceiver(mReceiver);
        }
    }

    // =============================================================================================
    // Methods to setup/update settings
    // =============================================================================================

    private void updateAppLockActivateTitle() {
        if (getResources().getBoolean(R.bool.app_lock_enabled)) {
            // A non-null PIN means app lock is active, so the title switches between deactivate
            // and activate; these helpers do nothing when the app lock resource flag is false.
            boolean pinCodeLockEnabled = mSettings.getPinCode() != null;
            String title = pinCodeLockEnabled ? getString(R.string.pref_title_pin_code_deactivate) : getString(R.string.pref_title_pin_code_activate);

            mSettingsFragment.updatePreferenceTitle("pref_pin_code", title);
        }
    }

    private void enablePinCodeChangePref() {
        if (getResources().getBoolean(R.bool.app_lock_enabled)) {
            boolean pinCodeAvailable = mSettings.getPinCode() != null;
            mSettingsFragment.enablePreference("pref_pin_code_change", pinCodeAvailable);
        }
    }

    private void enableFingerprintUnlockPref() {
        if (getResources().getBoolean(R.bool.app_lock_enabled)) {
            // Fingerprint unlock needs both a stored PIN and enrolled fingerprints before its
            // preference is enabled.
            boolean fingerprintUnlockAvailable = mSettings.getPinCode() != null && mApplication.getAppLockHelper().isFingerprintEnrolled();
            mSettingsFragment.enablePreference("pref_fingerprint_unlock", fingerprintUnlockAvailable);
        }
    }

    private void enablePinCodeLockTimeoutPref() {
        if (getResources().getBoolean(R.bool.app_lock_enabled)) {
            boolean pinCodeLockEnabled = mSettings.getPinCode() != null;
            mSettingsFragment.enablePreference("pref_pin_code_lock_timeout", pinCodeLockEnabled);
        }
    }

    private void updateCameraUploadPref() {
        if (getResources().getBoolean(R.bool.camera_upload_enabled)) {
            boolean cameraUploadActive = mSettings.isCameraUploadEnabled();
            mSettingsFragment.updatePreference("pref_camera_upload", cameraUploadActive);
        }
    }

    private void updateCameraUploadFolderSummary() {
        if (getResources().getBoolean(R.bool.camera_upload_enabled)) {
            long cameraUploadFolderId = mSettings.getCameraUploadFolderId();
            // Id 0 means no folder has been chosen, so the summary is left as it is.
            if (cameraUploadFolderId > 0) {
                mSettingsFragment.updatePreferenceSummary("pref_camera_upload_folder_id", getNodePath(cameraUploadFolderId));
            }
        }
    }

    private void updateCacheSizeSummary() {
        // getCacheSize walks three directories recursively on the calling thread each time this
        // runs.
        mSettingsFragment.updatePreferenceSummary("pref_download_cache_current_size", getCacheSize());
    }

    private void updateServerSummary() {
        mSettingsFragment.updatePreferenceSummary("pref_server_info", mApplication.getSettings().getServerName());
    }

    // =============================================================================================
    // Methods to get permissions
    // =============================================================================================

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS: {
                // Only one permission is requested, so exactly one granted result is required; an
                // empty result array counts as denial and turns upload off.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Check if a folder has already been selected
                    if ((mSettings.getCameraUploadFolderId() == 0)) {
                        // Open Picker to select folder for camera upload data
                        startCameraUploadFolderPickerActivity();
                    } else {
                        // Activate camera upload
                        mSettings.setCameraUploadEnabled(true);
                    }
                } else {
                    // Deactivate camera upload
                    mSettings.setCameraUploadEnabled(false);
                }
                break;
            }
        }
    }

    // =============================================================================================
    // Methods to get results
    // =============================================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_PIN_CODE_ACTIVATE: {
                if (resultCode == RESULT_OK) {
                    // AppLockActivity returns the entered PIN under "pin", and it becomes the
                    // stored PIN; activation and change store it the same way.
                    String pinCode = data.getStringExtra("pin");
                    mSettings.setPinCode(pinCode);
                }
                break;
            }
            case REQUEST_CODE_PIN_CODE_CHANGE: {
                if (resultCode == RESULT_OK) {
                    String pinCode = data.getStringExtra("pin");
                    mSettings.setPinCode(pinCode);
                }
                break;
            }
            case REQUEST_CODE_PIN_CODE_DEACTIVATE: {
                if (resultCode == RESULT_OK) {
                    // Clearing the PIN turns the lock off; fingerprint unlock is turned off too,
                    // because enableFingerprintUnlockPref requires a PIN.
                    mSettings.setPinCode(null);
                    mSettings.setFingerprintUnlockEnabled(false);

                }
                break;
            }
            case REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER: {
                // Cancelling the picker disables upload only when no folder was set before.
                // Example: with folder id 42 stored and the picker cancelled, neither branch runs
                // and both the folder and the enabled flag stay as they were.
                if (resultCode != RESULT_OK && mSettings.getCameraUploadFolderId() == 0) {
                    // Deactivate camera upload by default
                    mSettings.setCameraUploadEnabled(false);
                    break;
                }

                if (resultCode == RESULT_OK) {
                    // A missing extra gives 0, which is stored as "no folder".
                    long targetNodeId = data.getLongExtra("target_node_id", 0);

                    // Set folder id
                    mSettings.setCameraUploadFolderId(targetNodeId);
                    updateCameraUploadFolderSummary();

                    // Activate camera upload
                    mSettings.setCameraUploadEnabled(true);

                    // Asks about content already present; confirming stores 0 as the last camera
                    // upload id in onDecisionDialogOk.
                    showCameraUploadExistingDialog();
                }
                break;
            }
        }
    }

    // =============================================================================================
    // Methods to do work
    // =============================================================================================

    // Public
    public void onPinCodeActivateDeactivate() {
        // Get settings
        String pinCode = mSettings.getPinCode();

        // Toggles the lock: with no PIN it starts activation, otherwise deactivation, which
        // receives the current PIN in its intent.
        if (pinCode == null) {
            // Start app lock activation activity
            startPinCodeActivateActivity();
        } else {
            // Start app lock deactivation activity
            startPinCodeDeactivateActivity(pinCode);
        }
    }

    /**
     * Passes the current PIN to the change screen; this preference is enabled only while a PIN
     * exists, as enablePinCodeChangePref sets.
     */
    public void onPinCodeChange() {
        // Get settings
        String pinCode = mSettings.getPinCode();

        // Start pin code change activity
        startPinCodeChangeActivity(pinCode);
    }

    /**
     * Enabling goes through several steps (permission, then folder, then flag), and the flag is
     * set only at the end; disabling takes effect at once.
     */
    public void onCameraUploadEnabled(boolean isEnabled) {
        if (isEnabled) {
            if (!mApplication.hasReadExternalStoragePermission()) {
                // Request permission, on the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Request permissions
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS);
                        }
                    }
                });
            } else {
                // Check if a folder has already been selected
                if ((mSettings.getCameraUploadFolderId() == 0)) {
                    // Open Picker to select folder for camera upload data
                    startCameraUploadFolderPickerActivity();
                } else {
                    // Activate camera upload
                    mSettings.setCameraUploadEnabled(true);
                }
            }
        } else {
            // Deactivate camera upload
            mSettings.setCameraUploadEnabled(false);
        }
    }

    /**
     * Turning mobile upload on waits for confirmation: onDecisionDialogOk sets the flag and cancel
     * resets it to false. Turning it off takes effect at once.
     */
    public void onCameraUploadMobileEnabled(boolean isEnabled) {
        if (isEnabled) {
            // Show decision dialog to confirm
            DialogFragment dialog = DecisionDialogFragment.newInstance(R.string.pref_title_camera_upload_mobile, R.string.pref_message_camera_upload_mobile);
            dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE);
        } else {
            mSettings.setCameraUploadMobile(false);
        }
    }

    public void onSelectCameraUploadFolder() {
        // Open Picker to select folder for camera upload data
        startCameraUploadFolderPickerActivity();
    }

    /**
     * Confirming leads to executeClearDownloadCache and then to a second dialog about thumbnails.
     */
    public void onClearDownloadCache() {
        // Present dialog
        DialogFragment dialog = DecisionDialogFragment.newInstance(R.string.pref_title_download_cache_clear, R.string.pref_message_download_cache_clear);
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_CLEAR_DOWNLOAD_CACHE);
    }

    public void onClearThumbnails() {
        // Present dialog
        DialogFragment dialog = DecisionDialogFragment.newInstance(R.string.pref_title_thumbnails_clear, R.string.pref_message_thumbnails_clear);
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_CLEAR_THUMBNAILS);
    }

    /**
     * Works like onCameraUploadMobileEnabled: on needs confirmation, off is applied at once.
     */
    public void onThumbnailDownloadMobileEnabled(boolean enabled) {
        if (enabled) {
            // Show decision dialog to confirm
            DialogFragment dialog = DecisionDialogFragment.newInstance(R.string.pref_title_thumbnail_download_mobile, R.string.pref_message_thumbnail_download_mobile);
            dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE);
        } else {
            mSettings.setThumbnailDownloadMobile(false);
        }
    }

    public void onShowSoftwareLicenses() {
        // Start license activity
        Intent intent = new Intent(this, LicenseActivity.class);
        startActivity(intent);
    }

    // Decision dialog
    @Override
    public void onDecisionDialogOk(String fragmentTag) {
        switch (fragmentTag) {
            case FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING: {
                // Reset last camera upload node id
                mStates.setLastCameraUploadId(0);
                break;
            }
            case FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE: {
                // Activate camera upload via mobile
                mSettings.setCameraUploadMobile(true);
                break;
            }
            case FRAGMENT_TAG_CLEAR_DOWNLOAD_CACHE: {
                // After cache deletion is started, a second dialog offers to clear thumbnails as
                // well.
                executeClearDownloadCache();

                // Present dialog
                onClearThumbnails();
                break;
            }
            case FRAGMENT_TAG_CLEAR_THUMBNAILS: {
                executeClearThumbnails();
                break;
            }
            case FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE: {
                // Activate thumbnail download via mobile
                mSettings.setThumbnailDownloadMobile(true);
                break;
            }
        }
    }

    @Override
    public void onDecisionDialogCancel(String fragmentTag) {
        // Only the two mobile-data dialogs revert their setting on cancel; the clear dialogs do
        // nothing when cancelled.
        switch (fragmentTag) {
            case FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE: {
                mSettings.setCameraUploadMobile(false);
                break;
            }
            case FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE: {
                mSettings.setThumbnailDownloadMobile(false);
                break;
            }
        }
    }

    // Services
    public void executeClearDownloadCache() {
        // Deletion runs in CacheService; the cache-deleted broadcast it is matched with is what
        // mReceiver uses to refresh the size summary while registered.
        Intent intent = new Intent(this, CacheService.class);
        intent.setAction("de.ima.sharev4.action.DELETE_CACHE");
        startService(intent);
    }

    public void executeClearThumbnails() {
        // Cancel thumbnail downloads
        Intent thumbnailIntent = new Intent(this, ThumbnailService.class);
        // Cancellation is sent to ThumbnailService before the deletion request goes to
        // CacheService.
        thumbnailIntent.setAction("de.ima.sharev4.action.CANCEL");
        startService(thumbnailIntent);

        // Delete thumbnails
        Intent cacheIntent = new Intent(this, CacheService.class);
        cacheIntent.setAction("de.ima.sharev4.action.DELETE_THUMBNAILS");
        startService(cacheIntent);
    }

    // =============================================================================================
    // Start activities to get results
    // =============================================================================================

    private void startPinCodeActivateActivity() {
        Intent intent = new Intent(this, AppLockActivity.class);
        // The intent action selects AppLockActivity's mode; the change and deactivate modes also
        // receive the current PIN under "pin".
        intent.setAction("activate_pin");

        startActivityForResult(intent, REQUEST_CODE_PIN_CODE_ACTIVATE);
    }

    private void startPinCodeChangeActivity(String pinCode) {
        Intent intent = new Intent(this, AppLockActivity.class);
        intent.setAction("change_pin");
        intent.putExtra("pin", pinCode);

        startActivityForResult(intent, REQUEST_CODE_PIN_CODE_CHANGE);
    }

    private void startPinCodeDeactivateActivity(String pinCode) {
        Intent intent = new Intent(this, AppLockActivity.class);
        intent.setAction("deactivate_pin");
        intent.putExtra("pin", pinCode);

        startActivityForResult(intent, REQUEST_CODE_PIN_CODE_DEACTIVATE);
    }

    private void startCameraUploadFolderPickerActivity() {
        Intent intent = new Intent(this, PickerActivity.class);
        // The picker gets the ids of a title string and an action icon; its result carries the
        // chosen id as target_node_id.
        intent.putExtra("title_text_id", R.string.activity_title_camera_upload_folder);
        intent.putExtra("action_drawable_id", R.drawable.ic_done_white_24dp);
        startActivityForResult(intent, REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER);
    }

    // =============================================================================================
    // Present dialogs or Popups
    // =============================================================================================

    private void showCameraUploadExistingDialog() {
        DialogFragment dialog = DecisionDialogFragment.newInstance(R.string.pref_title_camera_upload_existing, R.string.pref_message_camera_upload_existing);
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING);
    }

    // =============================================================================================
    // Misc methods
    // =============================================================================================

    private boolean existsNode(long id) {
        // Existence is decided only by whether the query returns at least one row; a null cursor
        // counts as missing.
        Cursor cursor = getContentResolver().query(
                PelladexProviderContract.Nodes.buildUri(id),
                new String[]{"parent_path", "name"},
                null,
                null,
                null);

        boolean isExists = false;

        if (cursor != null && cursor.moveToNext()) {
            isExists = true;
        }

        if (cursor != null) {
            cursor.close();
        }

        return isExists;
    }

    private String getNodePath(long id) {
        Cursor cursor = getContentResolver().query(
                PelladexProviderContract.Nodes.buildUri(id),
                new String[]{"parent_path", "name"},
                null,
                null,
                null);

        String path = null;

        if (cursor != null && cursor.moveToNext()) {
            String parentPath = cursor.getString(0);
            String name = cursor.getString(1);

            // Joins the parent path and the name directly, so parent "/Photos/" and name "Camera"
            // give "/Photos/Camera"; null is returned when no row is found.
            path = parentPath + name;
        }

        if (cursor != null) {
            cursor.close();
        }

        return path;
    }

    private String getCacheSize() {
        // Counts the downloads, images and thumbnails directories under the app's internal files
        // directory.
        File downloadsDir = new File(getFilesDir().getAbsolutePath() + "/downloads");
        File imagesDir = new File(getFilesDir().getAbsolutePath() + "/images");
        File thumbnailsDir = new File(getFilesDir().getAbsolutePath() + "/thumbnails");

        // Calculate size
        long bytes = getFolderSize(downloadsDir) + getFolderSize(imagesDir) + getFolderSize(thumbnailsDir);

        // FormatUtils turns the byte total into the display string that becomes the preference
        // summary.
        return FormatUtils.createReadableByteCountString(bytes);
    }

    // File/folder helpers
    private long getFolderSize(File folder) {
        long length = 0;
        // Recurses into directories and adds up file lengths; a missing path is not a directory,
        // and File.length gives 0 for it. Example: files of 1000 and 24 bytes give 1024.
        if (folder.isDirectory()) {
            for (File file : folder.listFiles()) {
                length += getFolderSize(file);
            }
        } else {
            length = folder.length();
        }

        return length;
    }
}
