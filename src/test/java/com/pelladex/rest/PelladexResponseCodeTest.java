/*
 * Checks the response code enum: every code is found again by its number, 0 reads as success and
 * an unknown number as UNKNOWN. The kind predicates hold for the cancel and network codes, and
 * every code's text id names a string resource that formats with a file name argument.
 */
package com.pelladex.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PelladexResponseCodeTest {

    @Test
    public void getErrorCodeFindsEachCodeByItsNumberAndFallsBackOnUnknown() {
        for (PelladexResponseCode code : PelladexResponseCode.values()) {
            assertEquals(code, PelladexResponseCode.getErrorCode(code.getNumber()));
        }
        // a missing extra or a NULL column reads 0: no error
        assertEquals(PelladexResponseCode.SUCCESS, PelladexResponseCode.getErrorCode(0));
        // Any number that no code has, such as -7, gives UNKNOWN rather than null.
        assertEquals(PelladexResponseCode.UNKNOWN, PelladexResponseCode.getErrorCode(-7));
    }

    @Test
    public void kindsAndTextsOfTheCodes() {
        assertTrue(new PelladexResponse(PelladexResponseCode.AUTH_TOKEN_STILL_VALID).wasSuccessful());
        PelladexResponseCode cancel = PelladexResponseCode.CANCELLATION;
        // Cancellation is its own kind, neither success nor error.
        assertFalse(cancel.isError() || cancel.isSuccess());
        assertTrue(new PelladexResponse(cancel).wasCanceled());
        assertTrue(PelladexResponseCode.NETWORK_COMMUNICATION_ERROR.isNetworkError());
        assertTrue(PelladexResponseCode.NETWORK_COMMUNICATION_ERROR.isError());
        // The insecure-connection code is not counted as a network error.
        assertFalse(PelladexResponseCode.NETWORK_COMMUNICATION_INSECURE.isNetworkError());

        // the ids of com.pelladex.rest.R resolve to the app's strings of the same names
        Application app = RuntimeEnvironment.getApplication();
        for (PelladexResponseCode code : PelladexResponseCode.values()) {
            int id = code.getTextResId();
            assertEquals("string", app.getResources().getResourceTypeName(id));
            // "x.txt" fills the file name argument that texts such as the upload error expect.
            assertFalse(app.getString(id, "x.txt").isEmpty());
        }
        assertEquals(com.pelladex.client.R.string.E130, R.string.E130);
    }
}
