/*
 * Fetches a branding manifest over HTTP on a background thread, parses it with Gson into a nested
 * text map, and turns the English "welcome.title" entry into a yes/no update flag. Every network,
 * status, parse or lookup failure yields false instead of an exception. On the main thread a true
 * flag triggers the optional callback, and the time of the check is recorded in the application's
 * states either way.
 */
package com.pelladex.client.task;

import android.os.AsyncTask;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The String parameters are ignored; the request URL is built only from the template and a fixed
 * client id.
 */
public class CheckAppUpdateTask extends AsyncTask<String, Void, Boolean> {
    private static final String BRANDING_URL_TEMPLATE = "https://branding.example/proxy/manifest/%s/sds-mobile-android";

    private static final String LOG_TAG = CheckAppUpdateTask.class.getSimpleName();

    private final PelladexApplication mApplication;

    private OkHttpClient mClient;
    private Gson mGson;
    private CheckAppUpdateCallback mCallback;

    public interface CheckAppUpdateCallback {
        public abstract void onAppUpdateNeeded();
    }

    public CheckAppUpdateTask(PelladexApplication application) {
        mApplication = application;
        mClient = new OkHttpClient();
        mGson = new GsonBuilder().create();
    }

    public void setCallback(CheckAppUpdateCallback callback) {
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(String ... params) {
        String clientId = "YOUR_BRANDING_CLIENT_ID";
        String url = String.format(BRANDING_URL_TEMPLATE, clientId);

        Log.d(LOG_TAG, String.format("Loading branding manifest from '%s'.", url));
        Request request = new Request.Builder().url(url).build();
        Response response;
        try {
            response = mClient.newCall(request).execute();
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Network communication failed at query of branding manifest! (%s)", e.getMessage()));
            return false;
        }

        if (!response.isSuccessful()) {
            Log.e(LOG_TAG, String.format("Query of branding manifest failed with '%d'!", response.code()));
            return false;
        }

        // Checked once the response has arrived, so a task cancelled during the request skips
        // parsing; a cancelled AsyncTask gets onCancelled instead of onPostExecute, so this false
        // is not delivered.
        if (isCancelled()) {
            return false;
        }

        BrandingManifest brandingManifest;
        try {
            // Any exception from reading or mapping the body, malformed JSON included, is caught
            // below and reported as false.
            brandingManifest = mGson.fromJson(response.body().charStream(), BrandingManifest.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Parsing of branding manifest failed!");
            return false;
        }

        // The manifest (an empty body gives none), its "en" map and its "welcome.title" entry must
        // exist. A missing level returns false instead of throwing.
        if ((brandingManifest == null) || (brandingManifest.texts == null) || !brandingManifest.texts.containsKey("en")) {
            Log.e(LOG_TAG, "Couldn't find localization 'en' failed!");
            return false;
        }

        Map<String, String> brandingTexts = brandingManifest.texts.get("en");

        if ((brandingTexts == null) || !brandingTexts.containsKey("welcome.title")) {
            Log.e(LOG_TAG, "Couldn't find text 'welcome.title' failed!");
            return false;
        }

        String welcomeTitle = brandingTexts.get("welcome.title");
        // Boolean.parseBoolean gives true only for the text "true" in any letter case; any other
        // text, such as "Welcome", means no update is needed.
        return Boolean.parseBoolean(welcomeTitle);
    }

    @Override
    protected void onPostExecute(Boolean isAppUpdateNeeded) {
        if (mCallback != null) {
            if (isAppUpdateNeeded) {
                mCallback.onAppUpdateNeeded();
            }
        }

        // Runs whether the check returned true or false and whether or not a callback is set, so a
        // failed check still counts as done.
        mApplication.getStates().setLastAppUpdateCheckTime(System.currentTimeMillis());
    }

    private static class BrandingManifest {
        public String branding;
        public String product;
        public String version;

        /**
         * The outer key is a language code such as "en", and the inner map goes from text key to
         * text; this is the only field read.
         */
        public Map<String, Map<String, String>> texts;
    }
}
