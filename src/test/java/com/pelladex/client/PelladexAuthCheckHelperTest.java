/*
 * Checks that getAuthToken recovers from a token the server rejects. logIn stores working
 * credentials, a bogus token then replaces the real one, and the token returned must differ and
 * pass the server's ping.
 */
package com.pelladex.client;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pelladex.client.model.TokenData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PelladexAuthCheckHelperTest extends ServerTestBase {

    @Test
    public void authCheckLogsInAgainWithStoredCredentialsWhenTokenIsStale() throws Exception {
        logIn("user", false);
        mApp.storeTokenData(new TokenData("stale"));

        String token = mApp.getAuthToken();

        assertNotEquals("stale", token);
        // checkLogin only succeeds if the server itself issued the new token.
        assertTrue(mApp.getPelladexService().checkLogin(token).execute().isSuccessful());
    }
}
