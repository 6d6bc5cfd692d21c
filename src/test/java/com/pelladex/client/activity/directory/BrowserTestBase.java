package com.pelladex.client.activity.directory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.model.AuthData;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.model.UserData;
import com.pelladex.client.service.node.NodeServices;
import com.pelladex.server.PelladexServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app logged in as "user" of the server stand-in, as the login chain leaves it, with helpers
 * to read, tap and edit the node lists.
 */
public abstract class BrowserTestBase {

    protected PelladexServer mServer;
    protected String mServerUrl;
    protected PelladexApplication mApp;

    @Before
    public void setUpBrowser() throws Exception {
        mServer = new PelladexServer();
        mServerUrl = mServer.start(0);
        mApp = (PelladexApplication) RuntimeEnvironment.getApplication();
        mApp.getSettings().setServerName(mServerUrl);
        mApp.initRetrofit();

        // what LoginTask stores after the server data was fetched
        PelladexServer.User user = mServer.user("user");
        mApp.storeServerData(new ServerData("4.0.0", new String[] { "sql" }, false, true));
        mApp.storeAuthData(new AuthData(user.login, user.password, "sql", null));
        mApp.storeTokenData(new TokenData(mServer.login(user.login)));
        mApp.storeUserData(new UserData(user.id, user.firstName, user.lastName, user.login + "@example.com",
                false, false, false, true));
        // the daily app update check is done
        mApp.getStates().setLastAppUpdateCheckTime(System.currentTimeMillis());
    }

    @After
    public void tearDownBrowser() {
        mServer.stop();
    }

    protected DirectoryActivity startDirectory() throws Exception {
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        NodeServices.run(mApp);
        return activity;
    }

    protected static AbsListView list(Activity activity) {
        return activity.findViewById(R.id.list_nodes);
    }

    /** The names the list shows, in its order. */
    protected static List<String> shown(Activity activity) {
        AbsListView list = list(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.view_node_name);
            names.add(name.getText().toString());
        }
        return names;
    }

    /** Waits for the list to show the names, then checks it does. */
    protected void assertShows(Activity activity, String... names) throws InterruptedException {
        List<String> expected = Arrays.asList(names);
        waitFor(() -> shown(activity).equals(expected));
        assertEquals(expected, shown(activity));
    }

    /** Taps the row, then runs the node services this starts. */
    protected void tap(Activity activity, String name) throws InterruptedException {
        waitFor(() -> shown(activity).contains(name));
        AbsListView list = list(activity);
        int position = shown(activity).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        NodeServices.run(mApp);
    }

    protected static AlertDialog dialog(AppCompatActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types the name into the name dialog; true if OK may be pressed. */
    protected static boolean type(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.view_name_input)).setText(name);
        return dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
    }

    /** Presses OK, then runs the node services this starts. */
    protected void ok(AlertDialog dialog) throws InterruptedException {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NodeServices.run(mApp);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
