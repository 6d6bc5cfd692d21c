package com.pelladex.client.activity.crypto;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.pelladex.client.R;
import com.pelladex.client.ServerTestBase;
import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.service.node.FetchNodeTask;
import com.pelladex.client.service.upload.FileKeyCreatorService;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.model.UserKeyPair;
import com.pelladex.rest.model.UserKeyPairContainer;
import com.pelladex.server.PelladexServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EncryptSetupActivityTest extends ServerTestBase {

    @Before
    public void setUp() {
        provideServices(UserAccountService.class);
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneHidesTheBar() throws Exception {
        logIn("user", false);
        // The key pair set here with "secret" is what the typed password is checked against:
        // "wrong" is refused and "secret" is accepted.
        setKeyPair("user", "secret");
        // the browser in the encrypted room shows the bar; its button opens the screen
        long roomId = mServer.node("/Secure").id;
        // The room is fetched first, so the browser already has its node when it is told to show
        // it, and the bar appears.
        new FetchNodeTask(mApp).fetch(roomId);
        ActivityController<DirectoryActivity> browser = Robolectric.buildActivity(DirectoryActivity.class).setup();
        browser.get().onDirectoryChanged(roomId);
        View bar = browser.get().findViewById(R.id.container_info);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.findViewById(R.id.button_info_action).performClick();
        // The bar's button started the setup screen. Its recorded intent is reused to build the
        // screen, so it opens exactly as the browser asked.
        Intent setup = shadowOf(browser.get()).getNextStartedActivity();
        browser.pause();

        ActivityController<EncryptSetupActivity> controller =
                Robolectric.buildActivity(EncryptSetupActivity.class, setup).setup();
        final EncryptSetupActivity activity = controller.get();
        final EditText passwordView = activity.findViewById(R.id.view_encryption_password);

        // A refused password sets an error on the field, leaves the screen open and stores no
        // password in the app.
        enter(activity, "wrong");
        waitFor(() -> passwordView.getError() != null);
        assertNotNull(passwordView.getError());
        assertFalse(activity.isFinishing());
        assertNull(mApp.getEncryptionPassword());

        enter(activity, "secret");
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals("secret", mApp.getEncryptionPassword());
        // Resuming the browser refreshes it, and with a password now held the bar is gone.
        browser.resume();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void userWithoutKeyPairGetsOneSealedByThePassword() throws Exception {
        PelladexServer.User bob = logIn("bob", false);

        EncryptSetupActivity activity = Robolectric.buildActivity(EncryptSetupActivity.class)
                .setup().get();
        enter(activity, "bobsecret");
        waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals("bobsecret", mApp.getEncryptionPassword());
        assertTrue(mApp.getUserData().hasEncryptionEnabled());
        UserKeyPair sent = FileKeyCreatorService.convert(new Gson().fromJson(bob.keyPair, UserKeyPairContainer.class));
        assertTrue(CryptoWrapper.getInstance().checkUserKeyPair(sent, "bobsecret"));
    }

    private static void enter(EncryptSetupActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.view_encryption_password)).setText(password);
        activity.findViewById(R.id.button_encrypt_setup).performClick();
    }
}
