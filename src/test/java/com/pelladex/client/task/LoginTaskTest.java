package com.pelladex.client.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.model.AuthData;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.model.TokenData;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.server.PelladexServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LoginTaskTest {

    private PelladexServer mServer;
    private PelladexApplication mApp;

    @Before
    public void setUp() throws Exception {
        mServer = new PelladexServer();
        String url = mServer.start(0);
        mApp = (PelladexApplication) RuntimeEnvironment.getApplication();
        mApp.getSettings().setServerName(url);
        mApp.reinitRetrofit();
        mApp.storeServerData(new ServerData("4.0.0", new String[]{"sql"}, false, false));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private PelladexResponseCode login(String password) throws Exception {
        final AtomicReference<PelladexResponseCode> result = new AtomicReference<>();
        LoginTask task = new LoginTask(mApp);
        task.setCallback(new LoginTask.Callback() {
            @Override
            public void onSuccess() {
                result.set(PelladexResponseCode.SUCCESS);
            }

            @Override
            public void onFailure(PelladexResponseCode status) {
                result.set(status);
            }
        });
        task.execute(new AuthData("user", password, "sql", "en"));
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void loginStoresTokenUserAndServerFlags() throws Exception {
        assertEquals(PelladexResponseCode.SUCCESS, login("userpass"));

        assertEquals(mServer.user("user").id, mApp.getUserData().getId());
        assertEquals("Ulla", mApp.getUserData().getFirstName());
        assertTrue(mApp.getServerData().isEulaActive());
        String token = mApp.getTokenData().getAccessToken();
        assertTrue(mApp.getPelladexService().checkLogin(token).execute().isSuccessful());
    }

    @Test
    public void wrongPasswordStoresNothing() throws Exception {
        assertEquals(PelladexResponseCode.AUTH_UNAUTHORIZED, login("wrong"));
        assertNull(mApp.getTokenData());
    }

    @Test
    public void authCheckLogsInAgainWithStoredCredentialsWhenTokenIsStale() throws Exception {
        mApp.storeAuthData(new AuthData("user", "userpass", "sql", "en"));
        mApp.storeTokenData(new TokenData("stale"));

        String token = mApp.getAuthToken();

        assertNotEquals("stale", token);
        assertTrue(mApp.getPelladexService().checkLogin(token).execute().isSuccessful());
    }
}
