/*
 * Keeps app runtime state, such as sync and lock times and running id counters, in a private
 * preferences file separate from the settings. Upload ids and batch ids come from
 * read-increment-write counters. The object also listens to its own file. Writing a last camera
 * upload id of 0 or less, or removing it, sends a CONFIG_CHANGE_UPLOAD_ID intent to
 * CameraUploadService.
 */
package com.pelladex.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelladex.client.service.upload.CameraUploadService;

/*
 * APP STATES
 */
public class PelladexStates implements SharedPreferences.OnSharedPreferenceChangeListener {

    /*
     * State keys
     */
    private static final String STATE_KEY_FILE_SYSTEM_INITIALIZED = "state_file_system_initialized";
    private static final String STATE_KEY_LAST_APP_UPDATE_CHECK_TIME = "state_last_app_update_check_time";
    private static final String STATE_KEY_LAST_CAMERA_UPLOAD_ID = "state_last_camera_upload_id";
    private static final String STATE_KEY_LAST_UPLOAD_BATCH_ID = "state_last_upload_batch_id";
    private static final String STATE_KEY_LAST_UPLOAD_ID = "state_last_upload_id";
    private static final String STATE_KEY_LOCK_TIME = "state_lock_time";
    private static final String STATE_KEY_NODE_SYNC_TIME = "state_node_sync_time";

    /*
     * State default values
     */
    private static final boolean STATE_DEFAULT_FILE_SYSTEM_INITIALIZED = false;
    /**
     * Times default to 0 until first set, and resetNodeSyncTime writes this same 0 back.
     */
    private static final long STATE_DEFAULT_LOCK_TIME = 0;
    private static final long STATE_DEFAULT_NODE_SYNC_TIME = 0;
    private static final int STATE_DEFAULT_LAST_UPLOAD_ID = 0;
    private static final int STATE_DEFAULT_LAST_UPLOAD_BATCH_ID = 0;
    /**
     * Unlike the other ids, this one starts at -1. The listener treats any value up to 0 as a
     * reset, so both -1 and 0 notify the upload service.
     */
    private static final int STATE_DEFAULT_LAST_CAMERA_UPLOAD_ID = -1;
    private static final long STATE_DEFAULT_LAST_APP_UPDATE_CHECK_TIME = 0;

    private PelladexApplication mApplication;

    /**
     * This is a preferences file private to the app and separate from PelladexSettings. Registered
     * listeners are held weakly, so this object must stay referenced.
     */
    private SharedPreferences mPreferences;

    /**
     * Constructor
     *
     */
    public PelladexStates(PelladexApplication application) {

        // set application
        mApplication = application;

        // set preferences
        mPreferences = mApplication.getSharedPreferences("de.ima.sharev4_states", Context.MODE_PRIVATE);

        // register for state changes
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    /*
     * Getters and setters
     */
    public boolean isFileSystemInitialized() {
        return mPreferences.getBoolean(STATE_KEY_FILE_SYSTEM_INITIALIZED, STATE_DEFAULT_FILE_SYSTEM_INITIALIZED);
    }
    public void setFileSystemInitialized(boolean value) {
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putBoolean(STATE_KEY_FILE_SYSTEM_INITIALIZED, value);
        mEditor.apply();
    }

    public long getLockTime() {
        return mPreferences.getLong(STATE_KEY_LOCK_TIME, STATE_DEFAULT_LOCK_TIME);
    }
    public void setLockTime(long value) {
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putLong(STATE_KEY_LOCK_TIME, value);
        mEditor.apply();
    }

    public long getNodeSyncTime() {
        return mPreferences.getLong(STATE_KEY_NODE_SYNC_TIME, STATE_DEFAULT_NODE_SYNC_TIME);
    }
    public void setNodeSyncTime(long value) {
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putLong(STATE_KEY_NODE_SYNC_TIME, value);
        mEditor.apply();
    }
    /**
     * Writes 0 instead of removing the key; readers see the same value either way.
     */
    public void resetNodeSyncTime() {
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putLong(STATE_KEY_NODE_SYNC_TIME, STATE_DEFAULT_NODE_SYNC_TIME);
        mEditor.apply();
    }

    /**
     * Each call reads the last id, adds 1, stores it and returns it, so the first call on a fresh
     * file returns 1 and the next returns 2. Past Integer.MAX_VALUE the id wraps to a negative
     * number.
     */
    public int getUploadId() {

        // get last assigned id
        int newId = mPreferences.getInt(STATE_KEY_LAST_UPLOAD_ID, STATE_DEFAULT_LAST_UPLOAD_ID) + 1;

        // store new id
        SharedPreferences.Editor mEditor = mPreferences.edit();
        // apply updates the in-memory value before returning, so a following call already sees
        // this id while the disk write may still be pending.
        mEditor.putInt(STATE_KEY_LAST_UPLOAD_ID, newId);
        mEditor.apply();

        // return new id
        return newId;
    }

    /**
     * Uses the same counter scheme as getUploadId but with its own key, so upload ids and batch
     * ids advance independently.
     */
    public int getUploadBatchId() {

        // get last assigned id
        int newId = mPreferences.getInt(STATE_KEY_LAST_UPLOAD_BATCH_ID, STATE_DEFAULT_LAST_UPLOAD_BATCH_ID) + 1;

        // store new id
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putInt(STATE_KEY_LAST_UPLOAD_BATCH_ID, newId);
        mEditor.apply();

        // return new id
        return newId;
    }

    public int getLastCameraUploadId() {
        // Returns -1 when the id was never set or has been removed.
        return mPreferences.getInt(STATE_KEY_LAST_CAMERA_UPLOAD_ID, STATE_DEFAULT_LAST_CAMERA_UPLOAD_ID);
    }
    public void setLastCameraUploadId(int value) {
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putInt(STATE_KEY_LAST_CAMERA_UPLOAD_ID, value);
        mEditor.apply();
    }

    public long getLastAppUpdateCheckTime() {
        return mPreferences.getLong(STATE_KEY_LAST_APP_UPDATE_CHECK_TIME, STATE_DEFAULT_LAST_APP_UPDATE_CHECK_TIME);
    }
    public void setLastAppUpdateCheckTime(long value) {
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putLong(STATE_KEY_LAST_APP_UPDATE_CHECK_TIME, value);
        mEditor.apply();
    }

    /**
     * State on change listener
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only the last camera upload id key gets a reaction; the other state keys change without
        // side effects.
        switch(key) {
            case STATE_KEY_LAST_CAMERA_UPLOAD_ID:
                int lastCameraUploadId = getLastCameraUploadId();

                // notify the camera upload service about the reset id
                if(lastCameraUploadId <= 0) {
                    Intent uploadServiceIntent = new Intent(mApplication, CameraUploadService.class);
                    uploadServiceIntent.setAction("de.ima.sharev4.action.CONFIG_CHANGE_UPLOAD_ID");
                    // The intent carries only the action, with no extra attached.
                    mApplication.startService(uploadServiceIntent);
                }
                break;
        }
    }
}
