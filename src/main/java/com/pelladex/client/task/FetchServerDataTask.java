/*
 * Loads what the app needs to know about a server before login: its REST API version and its list
 * of authentication methods, fetched one after the other through the application's REST service
 * for the given URL. The second request is sent only when the first succeeds, and the combined
 * ServerData is stored in the application only when both succeed, still on the background thread.
 * Network errors map to response codes, HTTP errors are parsed from the response, and the main
 * thread hands the outcome to the optional callback as success or a failure code.
 */
package com.pelladex.client.task;

import android.os.AsyncTask;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.model.ServerData;
import com.pelladex.rest.PelladexResponse;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.AuthResources;
import com.pelladex.rest.model.SoftwareVersionData;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import retrofit2.Call;
import retrofit2.Response;

public class FetchServerDataTask extends AsyncTask<String, Void, PelladexResponse> {
    private static final String LOG_TAG = FetchServerDataTask.class.getSimpleName();

    private final PelladexApplication mApplication;

    private Callback mCallback;

    public interface Callback {
        void onSuccess();
        void onFailure(PelladexResponseCode status);
    }

    public FetchServerDataTask(PelladexApplication application) {
        mApplication = application;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected PelladexResponse doInBackground(String ... params) {

        // The server URL is the only parameter read; the caller must pass at least one.
        String serverUrl = params[0];

        PelladexService service = mApplication.getPelladexService(serverUrl);
        PelladexResponse result;

        // request software version:
        Call<SoftwareVersionData> versionCall = service.getVersion();
        Response<SoftwareVersionData> versionResponse;
        try {
            versionResponse = versionCall.execute();
        } catch (SSLHandshakeException e) {
            Log.d(LOG_TAG, String.format("SSL handshake failed at retrieval of version data! (%s)", e.getMessage()));
            return new PelladexResponse(PelladexResponseCode.NETWORK_COMMUNICATION_INSECURE);
        } catch (IOException e) {
            Log.d(LOG_TAG, String.format("Network communication failed at retrieval of version data! (%s)", e.getMessage()));
            return new PelladexResponse(PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        if (!versionResponse.isSuccessful()) {
            result = new PelladexResponse(PelladexErrorParser.parseStandardError(versionResponse));
        }
        else {
            SoftwareVersionData versionData = versionResponse.body();

            // request auth resources:
            Call<AuthResources> authResourcesCall = service.getAuthResources();
            Response<AuthResources> authResourcesResponse;

            try {
                authResourcesResponse = authResourcesCall.execute();
            } catch (IOException e) {
                Log.d(LOG_TAG, String.format("Network communication failed at retrieval of authentication resources! (%s)", e.getMessage()));
                return new PelladexResponse(PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            }

            if (!authResourcesResponse.isSuccessful()) {
                result = new PelladexResponse(PelladexErrorParser.parseStandardError(authResourcesResponse));
            }
            else {
                AuthResources authResources = authResourcesResponse.body();

                ServerData serverData = createServerData(versionData, authResources);
                // Stored with both config flags false; the login tasks later rebuild it with the
                // values from the system config.
                mApplication.storeServerData(serverData);

                result = new PelladexResponse(PelladexResponseCode.SUCCESS);
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(PelladexResponse response) {
        // Without a callback the outcome is dropped, though on success the server data has already
        // been stored.
        if (mCallback != null) {
            if (response.wasSuccessful()) {
                mCallback.onSuccess();
            }
            else {
                mCallback.onFailure(response.getCode());
            }
        }
    }

    private ServerData createServerData(SoftwareVersionData versionData, AuthResources authResources) {
        String[] authMethods;
        // A null list gives an empty array rather than null, so the stored auth methods are never
        // null; two entries, for example, give a two-element array of their values in the same
        // order.
        if (authResources.authTypes != null) {
            authMethods = new String[authResources.authTypes.length];
            for (int i = 0; i < authResources.authTypes.length; i++) {
                authMethods[i] = authResources.authTypes[i].value;
            }
        }
        else {
            authMethods = new String[0];
        }

        return new ServerData(versionData.restApiVersion, authMethods, false, false);
    }
}
