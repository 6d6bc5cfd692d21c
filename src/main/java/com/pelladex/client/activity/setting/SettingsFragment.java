/*
 * Builds the settings screen from R.xml.preferences, removes entries the arguments rule out, and
 * wires the rest to SettingsActivity. Clicks go to activity callbacks. Switch changes are vetoed
 * here and passed on, and a switch moves only when the activity writes the new value to the shared
 * preferences, which onSharedPreferenceChanged mirrors. The activity updates titles, summaries,
 * enabled state and checks through the public methods, which ignore keys that onCreate removed.
 */
package com.pelladex.client.activity.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.pelladex.client.BuildConfig;
import com.pelladex.client.PelladexSettings;
import com.pelladex.client.R;

/**
 * Shows the preferences of SettingsActivity and hands clicks and switch changes over to it.
 */
public class SettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Arguments are required; a missing flag reads false, so the matching preferences are
        // removed.
        Bundle args = getArguments();
        PreferenceCategory accountCategory = (PreferenceCategory) findPreference(PelladexSettings.PREF_CAT_KEY_ACCOUNT);
        if (!args.getBoolean("app_lock_enabled")) {
            removePreference(accountCategory, PelladexSettings.PREF_KEY_PIN_CODE);
            removePreference(accountCategory, PelladexSettings.PREF_KEY_PIN_CODE_CHANGE);
            removePreference(accountCategory, PelladexSettings.PREF_KEY_PIN_CODE_LOCK_TIMEOUT);
        }
        // Fingerprint unlock stays only when both the app lock and the hardware are present.
        if (!args.getBoolean("app_lock_enabled") || !args.getBoolean("fingerprint_hardware_available")) {
            removePreference(accountCategory, PelladexSettings.PREF_KEY_FINGERPRINT_UNLOCK);
        }
        if (!args.getBoolean("camera_upload_enabled")) {
            // The whole camera upload category goes, together with all its entries.
            getPreferenceScreen().removePreference(findPreference(PelladexSettings.PREF_CAT_KEY_CAMERA_UPLOAD));
        }

        updatePreferenceSummary(PelladexSettings.PREF_KEY_VERSION, BuildConfig.VERSION_NAME);

        // Clicks handled by the activity
        setOnPreferenceClickListener(PelladexSettings.PREF_KEY_PIN_CODE);
        setOnPreferenceClickListener(PelladexSettings.PREF_KEY_PIN_CODE_CHANGE);
        setOnPreferenceClickListener(PelladexSettings.PREF_KEY_CAMERA_UPLOAD_FOLDER_ID);
        setOnPreferenceClickListener(PelladexSettings.PREF_KEY_DOWNLOAD_CACHE_CLEAR);
        setOnPreferenceClickListener(PelladexSettings.PREF_KEY_SHOW_SOFTWARE_LICENSES);

        // Switches whose values the activity writes itself
        setOnPreferenceChangeListener(PelladexSettings.PREF_KEY_CAMERA_UPLOAD);
        setOnPreferenceChangeListener(PelladexSettings.PREF_KEY_CAMERA_UPLOAD_MOBILE);
        setOnPreferenceChangeListener(PelladexSettings.PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE);

        // From now on, also the values the activity writes in onStart
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate, so a destroyed fragment no longer sets checks.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The host must be SettingsActivity.
        SettingsActivity activity = (SettingsActivity) getActivity();
        switch (preference.getKey()) {
            case PelladexSettings.PREF_KEY_PIN_CODE:
                activity.onPinCodeActivateDeactivate();
                return true;
            case PelladexSettings.PREF_KEY_PIN_CODE_CHANGE:
                activity.onPinCodeChange();
                return true;
            case PelladexSettings.PREF_KEY_CAMERA_UPLOAD_FOLDER_ID:
                activity.onSelectCameraUploadFolder();
                return true;
            case PelladexSettings.PREF_KEY_DOWNLOAD_CACHE_CLEAR:
                activity.onClearDownloadCache();
                return true;
            case PelladexSettings.PREF_KEY_SHOW_SOFTWARE_LICENSES:
                activity.onShowSoftwareLicenses();
                return true;
        }
        // Keys not listed fall back to the default click handling.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsActivity activity = (SettingsActivity) getActivity();
        // Only the three switch keys get this listener, so newValue is always a Boolean here.
        boolean enabled = (Boolean) newValue;
        switch (preference.getKey()) {
            case PelladexSettings.PREF_KEY_CAMERA_UPLOAD:
                activity.onCameraUploadEnabled(enabled);
                break;
            case PelladexSettings.PREF_KEY_CAMERA_UPLOAD_MOBILE:
                activity.onCameraUploadMobileEnabled(enabled);
                break;
            case PelladexSettings.PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE:
                activity.onThumbnailDownloadMobileEnabled(enabled);
                break;
        }
        // The activity stores the value (possibly after a dialog); the switch follows it in
        // onSharedPreferenceChanged.
        return false;
    }

    /**
     * Keeps the switches in step with values the activity writes.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // key can be null; unknown keys and entries that are not switches are ignored, and a
        // missing value reads false.
        Preference preference = key != null ? findPreference(key) : null;
        if (preference instanceof TwoStatePreference) {
            ((TwoStatePreference) preference).setChecked(sharedPreferences.getBoolean(key, false));
        }
    }

    // =============================================================================================
    // Methods called by the activity
    // =============================================================================================

    public void updatePreferenceTitle(String key, String title) {
        // Each public method looks the key up again and does nothing when onCreate removed it, so
        // the activity may call them whatever the arguments were.
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setTitle(title);
        }
    }

    public void enablePreference(String key, boolean enabled) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setEnabled(enabled);
        }
    }

    public void updatePreference(String key, boolean checked) {
        Preference preference = findPreference(key);
        // Keys that are not switches are ignored.
        if (preference instanceof TwoStatePreference) {
            ((TwoStatePreference) preference).setChecked(checked);
        }
    }

    public void updatePreferenceSummary(String key, String summary) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setSummary(summary);
        }
    }

    // =============================================================================================
    // Helpers
    // =============================================================================================

    private void removePreference(PreferenceCategory category, String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            // Removes the preference only from the given category.
            category.removePreference(preference);
        }
    }

    private void setOnPreferenceClickListener(String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            // Keys missing from the inflated screen are skipped; the change listener helper below
            // does the same.
            preference.setOnPreferenceClickListener(this);
        }
    }

    private void setOnPreferenceChangeListener(String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setOnPreferenceChangeListener(this);
        }
    }
}
