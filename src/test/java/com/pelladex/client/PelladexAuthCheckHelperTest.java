package com.pelladex.client;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pelladex.client.model.AuthData;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.model.TokenData;
import com.pelladex.server.PelladexServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PelladexAuthCheckHelperTest {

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

    @Test
    public void authCheckLogsInAgainWithStoredCredentialsWhenTokenIsStale() throws Exception {
        mApp.storeAuthData(new AuthData("user", "userpass", "sql", "en"));
        mApp.storeTokenData(new TokenData("stale"));

        String token = mApp.getAuthToken();

        assertNotEquals("stale", token);
        assertTrue(mApp.getPelladexService().checkLogin(token).execute().isSuccessful());
    }
}
