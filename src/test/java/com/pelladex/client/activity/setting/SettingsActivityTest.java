/*
 * Checks SettingsActivity preferences by calling their listeners directly and then reading
 * dialogs, started services, started activities and stored settings. setUp stores a token and a
 * server name before building the activity, because the screen shows the server name as a summary.
 * pref finds a preference in the fragment tagged "settings_fragment"; click and confirm each call
 * idle afterwards so posted dialogs and results are processed before the next assertion.
 * cameraUploadActions drains the service queue, so each call sees only the services started since
 * the previous drain.
 */
package com.pelladex.client.activity.setting;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.activity.directory.PickerActivity;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.service.download.CacheService;
import com.pelladex.client.service.upload.CameraUploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.pelladex.client.ServerTestBase.dialog;
import static com.pelladex.client.ServerTestBase.idle;
import static com.pelladex.client.ServerTestBase.runService;
import static com.pelladex.client.ServerTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private PelladexApplication mApplication;
    private SettingsActivity mActivity;

    @Before
    public void setUp() {
        mApplication = (PelladexApplication) RuntimeEnvironment.getApplication();
        mApplication.storeTokenData(new TokenData("token"));
        mApplication.getSettings().setServerName("https://files.test");
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private Preference pref(String key) {
        SettingsFragment fragment = (SettingsFragment) mActivity.getFragmentManager().findFragmentByTag("settings_fragment");
        return fragment.findPreference(key);
    }

    private void click(String key) {
        Preference preference = pref(key);
        // The listener is invoked directly, with no view click, and idle lets the dialog it posts
        // appear before the caller looks for it.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    private void confirm(String tag) {
        // The dialog is found by its fragment tag, and only its positive button is pressed.
        dialog(mActivity, tag).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void showsServerAndVersion() {
        assertEquals("https://files.test", pref("pref_server_info").getSummary());
        assertEquals("4.7.1", pref("pref_version").getSummary());
    }

    @Test
    public void clearingCacheAsksThenEmptiesDownloadsAndThumbnails() throws Exception {
        File downloads = new File(mApplication.getFilesDir(), "downloads");
        File thumbnails = new File(mApplication.getFilesDir(), "thumbnails");
        downloads.mkdirs();
        thumbnails.mkdirs();
        assertTrue(new File(downloads, "7").createNewFile());
        assertTrue(new File(thumbnails, "7").createNewFile());
        // Services started while the activity was built are cleared so the check below sees only
        // what the click starts.
        shadowOf(mApplication).clearStartedServices();

        // The first click only asks: the cached file must still exist and no service may have been
        // started yet.
        click("pref_download_cache_clear");
        assertTrue(new File(downloads, "7").exists());
        assertTrue(shadowOf(mApplication).peekNextStartedService() == null);

        confirm("clear_download_cache_fragment");
        // CacheService does nothing until runService calls it, and the deletion is awaited rather
        // than assumed to be immediate.
        runService(CacheService.class);
        waitFor(() -> !new File(downloads, "7").exists());
        assertFalse(new File(downloads, "7").exists());
        // Clearing downloads leaves thumbnails alone; a second dialog for thumbnails must follow,
        // and only confirming it removes them.
        assertTrue(new File(thumbnails, "7").exists());

        confirm("clear_thumbnails_fragment");
        runService(CacheService.class);
        waitFor(() -> !new File(thumbnails, "7").exists());
        assertFalse(new File(thumbnails, "7").exists());
    }

    private List<String> cameraUploadActions() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop empties the queue and
        // ignores intents for any other service.
        while ((intent = shadowOf(mApplication).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(CameraUploadService.class.getName())) {
                // The action prefix is stripped so assertions compare short names, e.g. a full
                // action ending in "START" becomes "START".
                actions.add(intent.getAction().replace("de.ima.sharev4.action.", ""));
            }
        }
        return actions;
    }

    @Test
    public void cameraUploadAsksForFolderAndHandsOverToCameraUploadService() {
        shadowOf(mApplication).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TwoStatePreference upload = (TwoStatePreference) pref("pref_camera_upload");
        // Switching upload on must first open PickerActivity and leave the switch off until a
        // folder has been picked.
        upload.getOnPreferenceChangeListener().onPreferenceChange(upload, true);
        Intent picker = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PickerActivity.class.getName(), picker.getComponent().getClassName());
        assertFalse(upload.isChecked());

        // Cleared so that only the services started by the picker result are counted below.
        shadowOf(mApplication).clearStartedServices();
        shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("target_node_id", 5L));
        idle();
        assertTrue(upload.isChecked());
        assertEquals(5, mApplication.getSettings().getCameraUploadFolderId());
        // The order is checked: the folder change is sent before START.
        assertEquals(Arrays.asList("CONFIG_CHANGE_UPLOAD_FOLDER", "START"), cameraUploadActions());

        // Existing items too: the upload restarts from the first item
        confirm("camera_upload_existing_fragment");
        // Confirming resets the last camera upload id to 0 and sends only CONFIG_CHANGE_UPLOAD_ID.
        assertEquals(0, mApplication.getStates().getLastCameraUploadId());
        assertEquals(Arrays.asList("CONFIG_CHANGE_UPLOAD_ID"), cameraUploadActions());

        // Upload via mobile data only once confirmed
        TwoStatePreference mobile = (TwoStatePreference) pref("pref_camera_upload_mobile");
        mobile.getOnPreferenceChangeListener().onPreferenceChange(mobile, true);
        // Declining the mobile data dialog must leave both the switch and the stored setting off.
        dialog(mActivity, "camera_upload_mobile_fragment").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(mobile.isChecked() || mApplication.getSettings().isCameraUploadMobile());

        mobile.getOnPreferenceChangeListener().onPreferenceChange(mobile, true);
        confirm("camera_upload_mobile_fragment");
        assertTrue(mobile.isChecked() && mApplication.getSettings().isCameraUploadMobile());
        // contains is used because other actions may be sent with the mobile change.
        assertTrue(cameraUploadActions().contains("CONFIG_CHANGE_UPLOAD_MOBILE"));
    }

    @Test
    public void cameraUploadIsSwitchedOffWhenItsFolderIsGone() {
        shadowOf(mApplication).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Folder 99 is stored with upload enabled, and no node with that id is stored in this
        // test.
        mApplication.getSettings().setCameraUploadFolderId(99);
        mApplication.getSettings().setCameraUploadEnabled(true);
        // The activity is built again so its start-up check sees these settings; it must turn off
        // both the switch and the stored setting.
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((TwoStatePreference) pref("pref_camera_upload")).isChecked());
        assertFalse(mApplication.getSettings().isCameraUploadEnabled());
    }

    @Test
    public void licensesScreenOpens() {
        click("pref_software_licenses");
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), intent.getComponent().getClassName());

        Activity license = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        String text = ((TextView) license.findViewById(R.id.license_text)).getText().toString();
        // All four names must appear in the one license text view.
        assertTrue(text.contains("Retrofit") && text.contains("OkHttp") && text.contains("Gson")
                && text.contains("Apache License"));
    }

    @Test
    public void appIconSettingSwitchesLauncherAlias() {
        ListPreference appIcon = (ListPreference) pref("pref_app_icon");
        // Value "2" must enable the StartActivityRed alias and disable StartActivityDefault, so
        // only one of these launcher entries stays enabled.
        appIcon.setValue("2");
        idle();

        PackageManager pm = mApplication.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(
                new ComponentName(mApplication, "com.pelladex.client.StartActivityRed")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName(mApplication, "com.pelladex.client.StartActivityDefault")));
    }
}
