package com.pelladex.client;

import com.pelladex.client.model.TokenData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PelladexApplicationTest {

    @Test
    public void logoutAfterOAuthLoginRemovesAuthDataWithoutStoredCredentials() {
        PelladexApplication app = (PelladexApplication) RuntimeEnvironment.getApplication();
        // an OAuth login stores the token only
        app.storeTokenData(new TokenData("access", "refresh"));

        app.removeAuthData();
        app.removeTokenData();

        assertNull(app.getAuthData());
        assertNull(app.getTokenData());
    }
}
