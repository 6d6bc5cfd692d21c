/*
 * Base class for Robolectric tests that run the app against a fresh local PelladexServer, started
 * before and stopped after each test. Subclasses call logIn to put the app in the logged-in state
 * without going through the login screens. They drive screens with launch, dialog, idle and
 * waitFor, and services with provideServices and runService. setKeyPair and upload change server
 * state directly or over the REST API, as another client would, so the app sees the change only on
 * its next query. The static helpers all act on the one Robolectric application and its main
 * looper.
 */
package com.pelladex.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.model.AuthData;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.model.UserData;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.model.UserKeyPair;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.CompleteFileUploadRequest;
import com.pelladex.rest.model.CreateFileUploadRequest;
import com.pelladex.rest.model.FileKeyContainer;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.model.UserKeyPairContainer;
import com.pelladex.rest.model.UserPrivateKeyContainer;
import com.pelladex.rest.model.UserPublicKeyContainer;
import com.pelladex.server.PelladexServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The server stand-in on 127.0.0.1 for each test, the app with its daily app update check done,
 * and the host's part as Android does it: launching, binding and starting services, running the
 * main looper.
 */
public abstract class ServerTestBase {

    /**
     * JUnit builds a new test object for each test method, so each test gets its own server and
     * users.
     */
    protected final PelladexServer mServer = new PelladexServer();
    /**
     * Set in startServer; logIn stores it as the app's server name.
     */
    protected String mServerUrl;
    protected final PelladexApplication mApp = (PelladexApplication) RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // start returns the URL the app must use to reach this server.
        mServerUrl = mServer.start(0);
        // the daily app update check is done
        mApp.getStates().setLastAppUpdateCheckTime(System.currentTimeMillis());
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Stores what the login chain leaves after the seeded user logged in at the stand-in. */
    protected PelladexServer.User logIn(String login, boolean encryptionEnabled) {
        // The seeded record supplies the id, names and password. Storing the password in AuthData
        // lets the app log in again by itself, as PelladexAuthCheckHelperTest relies on.
        PelladexServer.User user = mServer.user(login);
        mApp.getSettings().setServerName(mServerUrl);
        // Fixed server data is stored instead of being fetched, so no version query is needed
        // before a test.
        mApp.storeServerData(new ServerData("4.0.0", new String[] { "sql" }, false, true));
        mApp.storeAuthData(new AuthData(user.login, user.password, "sql", null));
        // mServer.login issues a token the server accepts, so authenticated calls succeed at once.
        mApp.storeTokenData(new TokenData(mServer.login(login)));
        mApp.storeUserData(new UserData(user.id, user.firstName, user.lastName, user.login + "@example.com",
                false, false, false, encryptionEnabled));
        return user;
    }

    /** Gives the seeded user a key pair sealed by the password, as the app sends it. */
    protected UserKeyPair setKeyPair(String login, String password) throws Exception {
        // Generated with the crypto library, so the app can open the private key later with the
        // same password.
        UserKeyPair keyPair = CryptoWrapper.getInstance().generateUserKeyPair(password);
        UserKeyPairContainer container = new UserKeyPairContainer();
        container.privateKeyContainer = new UserPrivateKeyContainer();
        // Version and key strings are copied field by field into the REST container shape.
        container.privateKeyContainer.version = keyPair.getUserPrivateKey().getVersion();
        container.privateKeyContainer.privateKey = keyPair.getUserPrivateKey().getPrivateKey();
        container.publicKeyContainer = new UserPublicKeyContainer();
        container.publicKeyContainer.version = keyPair.getUserPublicKey().getVersion();
        container.publicKeyContainer.publicKey = keyPair.getUserPublicKey().getPublicKey();
        // Written straight into the server's user record rather than sent with setUserKeyPair, so
        // no token or error handling is involved.
        mServer.user(login).keyPair = new Gson().toJsonTree(container).getAsJsonObject();
        return keyPair;
    }

    /** Uploads a file as another client of the server does; returns its node. */
    protected Node upload(long parentId, String name, byte[] content, FileKeyContainer fileKey) throws Exception {
        PelladexService api = mApp.getPelladexService();
        CreateFileUploadRequest request = new CreateFileUploadRequest();
        request.parentId = parentId;
        request.name = name;
        // First step: the upload token returned here addresses the next two calls.
        String token = api.createFileUpload(mApp.getCurrentAuthToken(), request).execute().body().token;
        // A null Content-Range makes Retrofit omit the header, so the whole content goes up as one
        // appended chunk.
        api.uploadFileChunk(token, null, RequestBody.create(
                MediaType.parse("application/octet-stream"), content)).execute();
        CompleteFileUploadRequest complete = new CompleteFileUploadRequest();
        complete.fileName = name;
        complete.fileKey = fileKey;
        // The fileKey goes into the completion request; when it is null, Gson leaves it out of the
        // JSON.
        return api.completeFileUpload(token, complete).execute().body();
    }

    /** A viewer for text files is installed. */
    protected void installTextViewer() throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        // The activity is registered first so that the intent filter has an activity to attach to.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Maps the txt extension so that MIME lookups by file name give text/plain and match the
        // filter.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    }

    /** The status of the node's download row; 0 without one. */
    protected int downloadStatus(long nodeId) {
        Cursor c = mApp.getContentResolver().query(PelladexProviderContract.Downloads.buildUri(nodeId),
                PelladexProviderContract.Downloads.PROJECTION_ALL, null, null, null);
        // Reads column index 2 of PROJECTION_ALL, so reordering that projection changes what this
        // returns. A missing row gives 0.
        int status = c.moveToFirst() ? c.getInt(2) : 0;
        c.close();
        return status;
    }

    /** The bytes the content resolver serves for the URI. */
    protected byte[] read(Uri uri) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = mApp.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** Starts the manifest's launcher entry (an alias of StartActivity) as the launcher does. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest alias. Its ActivityInfo gives the real class in
        // targetActivity, which Robolectric needs to build the activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        Activity activity = Robolectric.buildActivity(
                Class.forName(target).asSubclass(Activity.class), intent).setup().get();
        idle();
        return activity;
    }

    /** Creates each service and hands its binder to every bindService for it, as the system does. */
    @SafeVarargs
    public static void provideServices(Class<? extends Service>... classes) {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> c : classes) {
            // setupService creates the service and calls onCreate before onBind hands out the
            // binder.
            Service service = Robolectric.setupService(c);
            Intent intent = new Intent(app, c);
            // Every later bindService with this intent gets this binder, as if the system had
            // connected it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), service.onBind(intent));
        }
    }

    /** Runs the last start request of the given service the app made. */
    public static <T extends Service> T runService(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent found = null;
        // Keeps the last matching intent, so only the newest of several start requests is run.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (new ComponentName(app, serviceClass).equals(intent.getComponent())) {
                found = intent;
            }
        }
        assertTrue(serviceClass.getSimpleName() + " not started", found != null);
        // Clearing the record makes the next runService call see only starts made after this one.
        shadowOf(app).clearStartedServices();
        // create runs onCreate only; onStartCommand is then called by hand with flags 0 and start
        // id 1.
        T service = Robolectric.buildService(serviceClass, found).create().get();
        service.onStartCommand(found, 0, 1);
        return service;
    }

    /** The shown dialog of the dialog fragment with the tag. */
    public static AlertDialog dialog(AppCompatActivity activity, String tag) {
        // Idling first lets a pending fragment transaction add the dialog fragment before the
        // lookup by tag.
        idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    public static void idle() {
        // Runs the main-looper tasks that are already due; worker threads are not affected.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the worker threads run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds of wall time. Each round idles the main looper and sleeps 10
        // ms so worker threads can make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
        // A last idle runs any main-thread work posted by the change that made the condition true.
        idle();
    }
}
