/*
 * Builds the app-wide objects once per process in onCreate and then serves them to the rest of the
 * app. The order of onCreate matters. The old database file is renamed before DbHelper opens it.
 * The single-row tables are then loaded into in-memory copies. The server setting is migrated
 * before Retrofit reads it. The user agent, OkHttp client and Gson all exist before Retrofit is
 * built from them. Each store method updates its field and then writes one row; each remove method
 * clears the field and deletes or nulls the row. Every write opens and closes its own database
 * handle. Token access goes through an AuthCheckHelper that receives this application.
 */
package com.pelladex.client;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.pelladex.client.activity.applock.AppLockHelper;
import com.pelladex.client.data.DbContract;
import com.pelladex.client.data.DbHelper;
import com.pelladex.client.model.AuthData;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.model.UserData;
import com.pelladex.client.util.StringUtils;
import com.pelladex.client.util.TLSSocketFactory;
import com.pelladex.rest.PelladexService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the process-wide state; the manifest must name this class as the application for onCreate
 * to run.
 */
public class PelladexApplication extends Application {

    private static final String LOG_TAG = PelladexApplication.class.getSimpleName();

    // states and global states

    private PelladexStates mStates;

    private PelladexGlobals mGlobals;

    private PelladexSettings mSettings;

    // connectivity

    private boolean mIsConnected = false;

    /**
     * Raw NetworkInfo.getType() value, or 0 when there is no active network; it is set only by
     * initConnectivityState.
     */
    private int mConnectionType = 0;

    // db data

    private DbHelper mDbHelper;

    /**
     * In-memory copy of the auth_data row, or null when the table had no row at start or has not
     * been stored since.
     */
    private AuthData mAuthData;

    private ServerData mServerData;

    /**
     * Cached token row; getCurrentAuthToken derives the returned token string from it.
     */
    private TokenData mTokenData;

    private UserData mUserData;

    /**
     * Cached encryption password row, kept in step with the encryption_password table by the store
     * and remove methods.
     */
    private String mEncryptionPassword;

    // app security

    private AppLockHelper mAppLockHelper;

    // user agent

    private String mUserAgent;

    // http and REST

    private OkHttpClient mOkHttpClient;

    private Gson mGson;

    /**
     * Built from mOkHttpClient and mGson; reinitRetrofit replaces it when the server name changes.
     */
    private Retrofit mRetrofit;

    // auth check

    private AuthCheckHelper mAuthCheckHelper;

    @Override
    public void onCreate() {
        super.onCreate();

        // init the application and its data
        initLogger();
        // These three come first because migrateServerUrl, initFileSystem and initRetrofit read
        // from them.
        mStates = new PelladexStates(this);
        mGlobals = new PelladexGlobals(this);
        mSettings = new PelladexSettings(this);

        // Must run before initDatabase, or DbHelper would create a fresh empty file and the rename
        // would then collide with it.
        migrateDatabase();
        initDatabase();
        // Needs mDbHelper from the previous step.
        initData();
        // Must precede initRetrofit, which bakes the server name into the Retrofit base URL.
        migrateServerUrl();
        initFileSystem();
        initUserAgent();
        // Runs after initUserAgent because the interceptor captures the user agent string when it
        // is built.
        initOkHttp();
        initGson();
        // Runs after initOkHttp and initGson because createRetrofit reads both fields.
        initRetrofit();
        initConnectivityState();

        // init additional helpers
        mAppLockHelper = new AppLockHelper(this);

        // authentication check helper
        mAuthCheckHelper = new PelladexAuthCheckHelper(this);
    }

    private void initLogger() {
        PelladexLogger logger = new PelladexLogger(this);
        logger.logDetails();
        // Details are logged in every build, but continuous logging starts only in debug builds.
        if (BuildConfig.DEBUG) {
            logger.startLogging();
        }
    }

    /**
     * Creates the SQLite database if it does not exist yet.
     */
    private void initDatabase() {
        Log.d(LOG_TAG, "Init database.");
        mDbHelper = new DbHelper(this);
    }

    /**
     * Renames the old SQLite database file to the current database file name.
     */
    private void migrateDatabase() {
        // getDatabasePath returns a path even when no file is there, so existence is checked
        // before renaming.
        File oldDbFile = getDatabasePath("sds.db");
        if (oldDbFile != null && oldDbFile.exists()) {
            // The new file sits in the same databases directory, so the rename is a plain move
            // within one folder.
            File newDbFile = new File(oldDbFile.getParentFile(), "pelladex.db");
            oldDbFile.renameTo(newDbFile);
        }
    }

    /**
     * Reads all data relevant for the app from the database and stores it for later use.
     */
    private void initData() {
        Log.d(LOG_TAG, "Init data.");
        // Each query keeps only the first row. The store methods write auth, token, server and
        // password rows under _ID 1 with replace, so there is at most one row in each of those
        // tables.
        SQLiteDatabase database = mDbHelper.getReadableDatabase();
        Cursor cursor;

        // auth data
        cursor = database.query("auth_data",
                DbContract.AuthDataEntry.PROJECTION_ALL, null, null, null, null, null);
        // Column indices follow the order of each PROJECTION_ALL. Index 0 is skipped here, while
        // the user query reads it as the id.
        if (cursor.moveToFirst()) {
            mAuthData = new AuthData(
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4));
        } else {
            mAuthData = null;
        }
        cursor.close();

        // token data
        cursor = database.query("auth_token",
                DbContract.AuthTokenEntry.PROJECTION_ALL, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            mTokenData = new TokenData(
                    cursor.getString(1),
                    cursor.getString(2));
        } else {
            mTokenData = null;
        }
        cursor.close();

        // server data
        cursor = database.query("server_data",
                DbContract.ServerDataEntry.PROJECTION_ALL, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            mServerData = new ServerData(
                    cursor.getString(1),
                    StringUtils.split(cursor.getString(2)),
                    cursor.getInt(3) > 0,
                    cursor.getInt(4) > 0);
        } else {
            mServerData = null;
        }
        cursor.close();

        // user data
        cursor = database.query("user",
                DbContract.UserEntry.PROJECTION_ALL, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            mUserData = new UserData(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getInt(4) > 0,
                    cursor.getInt(5) > 0,
                    cursor.getInt(6) > 0,
                    cursor.getInt(7) > 0);
        } else {
            mUserData = null;
        }
        cursor.close();

        // encryption password
        cursor = database.query("encryption_password",
                DbContract.EncryptionPasswordEntry.PROJECTION_ALL, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            mEncryptionPassword = cursor.getString(1);
        } else {
            mEncryptionPassword = null;
        }
        cursor.close();

        // Closed once all five reads are done; later writes each open their own handle.
        database.close();
    }

    /**
     * Replaces the legacy server URL with the current one.
     */
    private void migrateServerUrl() {
        // Only an exact string match is replaced, so a variant such as one with a trailing slash
        // stays as it is. getServerName must not return null here.
        if (mSettings.getServerName().equals("https://legacy-server.example")) {
            mSettings.setServerName("https://current-server.example");
        }
    }

    /**
     * Creates the folders in the application's private space in which the app stores its data.
     */
    private void initFileSystem() {
        // Guarded by a persisted flag, so this runs only until it succeeds once. Everything
        // already under the files directory is wiped before the folders are created.
        if (!mStates.isFileSystemInitialized()) {
            Log.i(LOG_TAG, "Init file system.");
            clearDir(getFilesDir());
            createDir("downloads");
            createDir("uploads");
            createDir("images");
            createDir("thumbnails");
            mStates.setFileSystemInitialized(true);
        }
    }

    /**
     * Recursively removes all files in the given directory.
     *
     * @param dir the directory to delete
     */
    private void clearDir(File dir) {
        // Depth-first: a directory's children are removed before the directory itself, because
        // File.delete fails on a non-empty directory. Failures are logged, and the loop goes on.
        for (File child : dir.listFiles()) {
            if (child.isDirectory()) {
                clearDir(child);
            }
            if (child.delete()) {
                Log.i(LOG_TAG, "Successfully deleted '" + child.getAbsolutePath() + "'.");
            } else {
                Log.e(LOG_TAG, "File system IO error: Can not delete '"
                        + child.getAbsolutePath() + "'!");
            }
        }
    }

    /**
     * Creates the folders with the given name when they do not exist. Redundant calls to this
     * method will be ignored.
     *
     * @param folder the name of the folder that will be created
     */
    private void createDir(String folder) {
        // mkdir creates a single level, which is enough because the parent files directory already
        // exists. An existing folder is left untouched.
        File dir = new File(getFilesDir().getAbsolutePath() + "/" + folder);
        if (!dir.exists()) {
            if (dir.mkdir()) {
                Log.i(LOG_TAG, "Successfully created folder '" + folder + "'.");
            } else {
                Log.e(LOG_TAG,
                        "File system IO error: Can not create folder '" + folder + "'!");
            }
        }
    }

    /**
     * Creates the user agent needed for communication with the server.
     */
    private void initUserAgent() {
        String app = "Android";
        String version = "4.7.1";
        String os = "Android " + Build.VERSION.RELEASE;
        // Takes the first eight characters; a branding string shorter than eight would throw
        // StringIndexOutOfBoundsException during onCreate.
        String customer = "YOUR_BRANDING_ID".substring(0, 8);
        // Five pipe-separated fields with a fixed "-" at the end. On Android 9 this gives
        // "Android|4.7.1|Android 9|" followed by the eight branding characters and "|-".
        mUserAgent = app + "|" + version + "|" + os + "|" + customer + "|" + "-";
    }

    /**
     * Initializes the OkHttp object which is used throughout all application modules.
     */
    private void initOkHttp() {
        Log.d(LOG_TAG, "Init OkHttp.");
        SSLSocketFactory socketFactory = getSSLSocketFactory();
        X509TrustManager trustManager = getX509TrustManager();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // OkHttp takes the factory and the trust manager as a pair. If either could not be built,
        // the builder keeps OkHttp's default TLS setup.
        if (socketFactory != null && trustManager != null) {
            builder.sslSocketFactory(socketFactory, trustManager);
        }
        // As a network interceptor, it sets the header on every request that goes over the wire,
        // including redirects and retries.
        builder.addNetworkInterceptor(new UserAgentInterceptor(mUserAgent));
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        builder.readTimeout(15L, TimeUnit.SECONDS);
        builder.writeTimeout(15L, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);
        mOkHttpClient = builder.build();
    }

    /**
     * Creates a SSL socket factory needed for HTTPS connections.
     *
     * @return the SSL socket factory
     */
    private SSLSocketFactory getSSLSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;
        try {
            sslSocketFactory = new TLSSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.e(LOG_TAG, "Error while creating SSL socket factory!", e);
        }
        return sslSocketFactory;
    }

    /**
     * Retrieves the default X509 certificate trust manager.
     *
     * @return the X509 certificate trust manager
     */
    private X509TrustManager getX509TrustManager() {
        X509TrustManager x509TrustManager = null;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // OkHttp needs exactly one X509TrustManager. Any other result yields null, so
            // initOkHttp falls back to the default TLS setup.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                Log.e(LOG_TAG, String.format(
                        "Error while retrieving X509 trust manager! (TrustMangers: %s)",
                        Arrays.toString(trustManagers)));
                x509TrustManager = null;
            } else {
                x509TrustManager = (X509TrustManager) trustManagers[0];
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            Log.e(LOG_TAG, "Error while retrieving X509 trust manager!", e);
        }
        return x509TrustManager;
    }

    /**
     * Initializes the Gson object which is used throughout all application modules.
     */
    public void initGson() {
        Log.d(LOG_TAG, "Init Gson.");
        final GsonBuilder gsonBuilder = new GsonBuilder();
        // Any JSON body mapped to Void deserializes to null without error, so calls declared as
        // returning Void ignore whatever the server sends.
        gsonBuilder.registerTypeAdapter(Void.class, new JsonDeserializer<Void>() {
            @Override
            public Void deserialize(JsonElement json, Type t, JsonDeserializationContext c)
                    throws JsonParseException {
                return null;
            }
        });
        mGson = gsonBuilder.create();
    }

    /**
     * Initializes the Retrofit object which is used throughout all application modules to
     * communicate with the server.
     */
    public void initRetrofit() {
        Log.d(LOG_TAG, "Init Retrofit.");
        String url = mSettings.getServerName();
        mRetrofit = createRetrofit(url);
    }

    /**
     * Reinitializes the Retrofit object which is used throughout all application modules to
     * communicate with the server. This should be called after a server URL change.
     */
    public void reinitRetrofit() {
        Log.d(LOG_TAG, "Reinit Retrofit.");

        // reinit only if already created before
        if (mRetrofit != null) {
            String url = mSettings.getServerName();
            mRetrofit = createRetrofit(url);
        }
    }

    /**
     * Creates a new Retrofit object which allows communication with the configured server or any
     * other used server.
     *
     * @param url the base URL of the server
     * @return the newly created retrofit object
     */
    private Retrofit createRetrofit(String url) {
        // Retrofit throws IllegalArgumentException for a base URL it can't parse, so an invalid
        // server setting fails here. All instances share one client and one Gson.
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(mOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .build();
    }

    /**
     * Retrieves the current connectivity state from the Android OS.
     */
    public void initConnectivityState() {
        // Takes a snapshot only; isConnected and getConnectionType keep this value until the
        // method is called again.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        mIsConnected = ni != null && ni.isConnectedOrConnecting();
        mConnectionType = ni != null ? ni.getType() : 0;
    }

    /**
     * Returns the global states.
     */
    public PelladexGlobals getGlobals() {
        return mGlobals;
    }

    /**
     * Returns the settings.
     */
    public PelladexSettings getSettings() {
        return mSettings;
    }

    /**
     * Returns the states.
     */
    public PelladexStates getStates() {
        return mStates;
    }

    /**
     * Resets the states.
     */
    public void resetStates() {
        // Only the node sync time is reset; the other states keep their values.
        mStates.resetNodeSyncTime();
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public int getConnectionType() {
        return mConnectionType;
    }

    public AppLockHelper getAppLockHelper() {
        return mAppLockHelper;
    }

    public AuthData getAuthData() {
        return mAuthData;
    }

    public void storeAuthData(AuthData authData) {
        mAuthData = authData;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // The fixed id 1, together with replace (which deletes a conflicting row and inserts),
        // keeps the table at a single row.
        contentValues.put(DbContract.AuthDataEntry._ID, 1);
        contentValues.put("user_name", authData.getUserName());
        contentValues.put("password", authData.getPassword());
        contentValues.put("method", authData.getAuthMethod());
        contentValues.put("language", authData.getLanguage());
        database.replace("auth_data", null, contentValues);
        database.close();
    }

    /**
     * The cached copy and the row both keep only the user name. If nothing was cached, mAuthData
     * stays null, and if the row is missing the update changes nothing.
     */
    public void removeAuthData() {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        Log.d(LOG_TAG, "Removing auth data.");

        // keep only the user name of the stored auth data
        if (mAuthData != null) {
            mAuthData = new AuthData(mAuthData.getUserName(), null, null, null);
        }

        // update old values and set password, method and language to NULL (keeping user name)
        ContentValues contentValues = new ContentValues();
        contentValues.putNull("password");
        contentValues.putNull("method");
        contentValues.putNull("language");
        database.update("auth_data", contentValues,
                DbContract.AuthDataEntry._ID + "=1", null);
        database.close();
    }

    /**
     * Hands the cached token data to the helper first. The returned string is read from mTokenData
     * only after that call returns, so it reflects any change the call made to it.
     */
    public String getAuthToken() {
        // Check authentication token validity
        mAuthCheckHelper.refreshAuthentication(mTokenData);

        return getCurrentAuthToken();
    }

    public String getCurrentAuthToken() {
        // Returns null when no token is stored, without contacting the server.
        return mTokenData != null ? buildAuthToken(mTokenData.getAccessToken()) : null;
    }

    /**
     * Returns the token unchanged, so the stored access token is used as the header value exactly
     * as it is.
     */
    private String buildAuthToken(String token) {
        return token;
    }

    public TokenData getTokenData() {
        return mTokenData;
    }

    public void storeTokenData(TokenData tokenData) {
        mTokenData = tokenData;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DbContract.AuthTokenEntry._ID, 1);
        contentValues.put("access_token", tokenData.getAccessToken());
        contentValues.put("refresh_token",
                tokenData.getRefreshToken());
        // Replace on _ID 1 overwrites both tokens together. A null refresh token is stored as
        // NULL.
        database.replace("auth_token", null, contentValues);
        database.close();
    }

    public void removeTokenData() {
        mTokenData = null;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        Log.d(LOG_TAG, "Removing auth token data.");
        // Deletes every row, so the next initData finds no token.
        database.delete("auth_token", null, null);
        database.close();
    }

    public ServerData getServerData() {
        return mServerData;
    }

    public void storeServerData(ServerData serverData) {
        mServerData = serverData;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DbContract.ServerDataEntry._ID, 1);
        contentValues.put("version", serverData.getVersion());
        contentValues.put("auth_methods",
                StringUtils.join(serverData.getAuthMethods()));
        contentValues.put("allow_weak_passwords",
                serverData.isAllowWeakPasswords() ? 1 : 0);
        contentValues.put("eula_active",
                serverData.isEulaActive() ? 1 : 0);
        database.replace("server_data", null, contentValues);
        database.close();
    }

    public void storeUserData(UserData userData) {
        mUserData = userData;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // This row is keyed by the user's id rather than 1; removeUserData clears every row
        // regardless of id.
        contentValues.put(DbContract.UserEntry._ID, userData.getId());
        contentValues.put("first_name", userData.getFirstName());
        contentValues.put("last_name", userData.getLastName());
        contentValues.put("email", userData.getEMail());
        contentValues.put("needs_accept_eula",
                userData.needsToAcceptEula() ? 1 : 0);
        contentValues.put("needs_change_user_name",
                userData.needsToChangeUserName() ? 1 : 0);
        contentValues.put("needs_change_password",
                userData.needsToChangePassword() ? 1 : 0);
        contentValues.put("has_encryption_enabled",
                userData.hasEncryptionEnabled() ? 1 : 0);
        database.replace("user", null, contentValues);
        database.close();
    }

    public UserData getUserData() {
        return mUserData;
    }

    public void removeUserData() {
        mUserData = null;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        Log.d(LOG_TAG, "Removing user data data.");
        database.delete("user", null, null);
        database.close();
    }

    public void storeEncryptionPassword(String password) {
        mEncryptionPassword = password;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DbContract.EncryptionPasswordEntry._ID, 1);
        contentValues.put("password", password);
        database.replace("encryption_password", null, contentValues);
        database.close();
    }

    public String getEncryptionPassword() {
        return mEncryptionPassword;
    }

    public void removeEncryptionPassword() {
        mEncryptionPassword = null;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        Log.d(LOG_TAG, "Removing encryption password data.");
        database.delete("encryption_password", null, null);
        database.close();
    }

    /**
     * Deletes the node data from the database after a delay of five seconds.
     */
    public void removeNodeData() {
        // The executor ends its thread once the delayed task has run.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        // Schedules the deletion on the executor's single thread five seconds from now; the method
        // returns at once.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = mDbHelper.getWritableDatabase();

                // Foreign keys are disabled while deleting; rows with id 0 are kept.
                database.setForeignKeyConstraintsEnabled(false);

                Log.d(LOG_TAG, "Removing room data.");
                database.delete("rooms",
                        "_id!=0", null);

                Log.d(LOG_TAG, "Removing node data.");
                database.delete("nodes",
                        "_id!=0", null);

                Log.d(LOG_TAG, "Removing file data.");
                // Files, uploads, downloads and image downloads are emptied completely, with no
                // rows kept.
                database.delete("files", null, null);

                Log.d(LOG_TAG, "Removing upload data.");
                database.delete("uploads", null, null);

                Log.d(LOG_TAG, "Removing download data.");
                database.delete("downloads", null, null);

                Log.d(LOG_TAG, "Removing image download data.");
                database.delete("image_downloads", null, null);

                // Turned back on before closing, so later handles from this helper see constraints
                // enforced again.
                database.setForeignKeyConstraintsEnabled(true);
                database.close();
            }
        }, 5, TimeUnit.SECONDS);
        // By default a ScheduledThreadPoolExecutor still runs delayed tasks that were queued
        // before shutdown, so the deletion happens and no new tasks are accepted.
        executor.shutdown();
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public PelladexService getPelladexService() {
        // Creates a new service proxy on each call from whichever Retrofit instance is current.
        return mRetrofit.create(PelladexService.class);
    }

    public PelladexService getPelladexService(String url) {
        // Builds a separate Retrofit instance for another base URL with the same client and Gson.
        // It is not cached, so each call builds a new one.
        Retrofit retrofit = createRetrofit(url);
        return retrofit.create(PelladexService.class);
    }

    public String buildApiUrl(String... path) {
        StringBuilder sbPath = new StringBuilder();
        sbPath.append(mSettings.getServerName());
        sbPath.append("/api/v4");
        for (String p : path) {
            sbPath.append("/").append(p);
        }
        return sbPath.toString();
    }

    public void changeAppIcon(int id) {
        int defaultIconState = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        int redIconState = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        int whiteIconState = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        // An id outside the three constants leaves all three states at DEFAULT, which returns each
        // launcher component to its manifest setting.
        switch (id) {
            case PelladexConstants.AppIcons.DEFAULT:
                defaultIconState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                redIconState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                whiteIconState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                break;
            case PelladexConstants.AppIcons.RED:
                defaultIconState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                redIconState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                whiteIconState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                break;
            case PelladexConstants.AppIcons.WHITE:
                defaultIconState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                redIconState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                whiteIconState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                break;
        }
        // Component names are built from this class's package, so the three start activities must
        // be declared in that package.
        String packageName = PelladexApplication.class.getPackage().getName();
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, packageName + ".StartActivityDefault"),
                defaultIconState, PackageManager.DONT_KILL_APP);
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, packageName + ".StartActivityRed"),
                redIconState, PackageManager.DONT_KILL_APP);
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, packageName + ".StartActivityWhite"),
                whiteIconState, PackageManager.DONT_KILL_APP);
    }

    public boolean hasReadExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    // check whether an application update check is needed (once per day)
    public boolean isAppUpdateCheckNeeded() {
        long now = System.currentTimeMillis();
        long last = getStates().getLastAppUpdateCheckTime();
        // 86400000 ms is 24 hours. If the last check time is 0, the sum is far below now, so a
        // check is reported as needed.
        return (last + 86400000L) < now;
    }

    /**
     * Adds the user agent captured at construction to every outgoing request.
     */
    private static class UserAgentInterceptor implements Interceptor {
        private String mUserAgent;

        public UserAgentInterceptor(String userAgent) {
            mUserAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request requestWithUserAgent = chain.request().newBuilder()
                    .header("User-Agent", mUserAgent).build();
            return chain.proceed(requestWithUserAgent);
        }
    }
}
