package com.pelladex.client.activity.crypto;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.model.UserData;
import com.pelladex.client.service.node.FetchNodeTask;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.model.UserKeyPair;
import com.pelladex.crypto.model.model.UserPrivateKey;
import com.pelladex.crypto.model.model.UserPublicKey;
import com.pelladex.rest.model.UserKeyPairContainer;
import com.pelladex.rest.model.UserPrivateKeyContainer;
import com.pelladex.rest.model.UserPublicKeyContainer;
import com.pelladex.server.PelladexServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EncryptSetupActivityTest {

    private PelladexServer mServer;
    private PelladexApplication mApp;

    @Before
    public void setUp() throws Exception {
        mServer = new PelladexServer();
        mApp = (PelladexApplication) RuntimeEnvironment.getApplication();
        mApp.getSettings().setServerName(mServer.start(0));
        mApp.initRetrofit();

        // the host binds the service the screen asks for
        UserAccountService service = Robolectric.setupService(UserAccountService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, UserAccountService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneHidesTheBar() throws Exception {
        PelladexServer.User user = login("user");
        UserKeyPair keyPair = CryptoWrapper.getInstance().generateUserKeyPair("secret");
        user.keyPair = toJson(keyPair);
        // the browser in the encrypted room shows the bar; its button opens the screen
        mApp.getStates().setLastAppUpdateCheckTime(System.currentTimeMillis());
        long roomId = mServer.node("/Secure").id;
        new FetchNodeTask(mApp).fetch(roomId);
        ActivityController<DirectoryActivity> browser = Robolectric.buildActivity(DirectoryActivity.class).setup();
        browser.get().onDirectoryChanged(roomId);
        View bar = browser.get().findViewById(R.id.container_info);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.findViewById(R.id.button_info_action).performClick();
        Intent setup = shadowOf(browser.get()).getNextStartedActivity();
        browser.pause();

        ActivityController<EncryptSetupActivity> controller =
                Robolectric.buildActivity(EncryptSetupActivity.class, setup).setup();
        final EncryptSetupActivity activity = controller.get();
        final EditText passwordView = activity.findViewById(R.id.view_encryption_password);

        enter(activity, "wrong");
        waitFor(() -> passwordView.getError() != null);
        assertNotNull(passwordView.getError());
        assertFalse(activity.isFinishing());
        assertNull(mApp.getEncryptionPassword());

        enter(activity, "secret");
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals("secret", mApp.getEncryptionPassword());
        browser.resume();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void userWithoutKeyPairGetsOneSealedByThePassword() throws Exception {
        PelladexServer.User bob = login("bob");

        EncryptSetupActivity activity = Robolectric.buildActivity(EncryptSetupActivity.class)
                .setup().get();
        enter(activity, "bobsecret");
        waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals("bobsecret", mApp.getEncryptionPassword());
        assertTrue(mApp.getUserData().hasEncryptionEnabled());
        UserKeyPairContainer sent = new Gson().fromJson(bob.keyPair, UserKeyPairContainer.class);
        UserKeyPair keyPair = new UserKeyPair();
        UserPrivateKey privateKey = new UserPrivateKey();
        privateKey.setVersion(sent.privateKeyContainer.version);
        privateKey.setPrivateKey(sent.privateKeyContainer.privateKey);
        UserPublicKey publicKey = new UserPublicKey();
        publicKey.setVersion(sent.publicKeyContainer.version);
        publicKey.setPublicKey(sent.publicKeyContainer.publicKey);
        keyPair.setUserPrivateKey(privateKey);
        keyPair.setUserPublicKey(publicKey);
        assertTrue(CryptoWrapper.getInstance().checkUserKeyPair(keyPair, "bobsecret"));
    }

    private PelladexServer.User login(String login) {
        PelladexServer.User user = mServer.user(login);
        mApp.storeTokenData(new TokenData(mServer.login(login)));
        mApp.storeUserData(new UserData(user.id, user.firstName, user.lastName, null,
                false, false, false, false));
        return user;
    }

    private static void enter(EncryptSetupActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.view_encryption_password)).setText(password);
        activity.findViewById(R.id.button_encrypt_setup).performClick();
    }

    static JsonObject toJson(UserKeyPair keyPair) {
        UserKeyPairContainer container = new UserKeyPairContainer();
        container.privateKeyContainer = new UserPrivateKeyContainer();
        container.privateKeyContainer.version = keyPair.getUserPrivateKey().getVersion();
        container.privateKeyContainer.privateKey = keyPair.getUserPrivateKey().getPrivateKey();
        container.publicKeyContainer = new UserPublicKeyContainer();
        container.publicKeyContainer.version = keyPair.getUserPublicKey().getVersion();
        container.publicKeyContainer.publicKey = keyPair.getUserPublicKey().getPublicKey();
        return new Gson().toJsonTree(container).getAsJsonObject();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
