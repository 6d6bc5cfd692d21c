/*
 * Base for the browser tests: each test starts with the seeded user logged in. The helpers read
 * the node list through its adapter, tap rows and fill in the name dialogs. Every action that
 * starts node work is followed by NodeServices.run, so that work happens before the next check.
 * List reads are wrapped in waitFor because the shown names change only once results arrive.
 */
package com.pelladex.client.activity.directory;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelladex.client.R;
import com.pelladex.client.ServerTestBase;
import com.pelladex.client.service.node.NodeServices;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app logged in as "user" of the server stand-in, as the login chain leaves it, with helpers
 * to read, tap and edit the node lists.
 */
public abstract class BrowserTestBase extends ServerTestBase {

    @Before
    public void setUpBrowser() {
        logIn("user", true);
    }

    protected DirectoryActivity startDirectory() throws Exception {
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        // Runs the node services that building the browser started, as tap and ok do after their
        // clicks, before the caller reads the list.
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
        // Each row is built from the adapter rather than read from visible children, so rows
        // outside the screen are included. An empty adapter yields an empty list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.view_node_name);
            names.add(name.getText().toString());
        }
        return names;
    }

    /** Waits for the list to show the names, then checks it does. */
    protected void assertShows(Activity activity, String... names) throws InterruptedException {
        List<String> expected = Arrays.asList(names);
        // The condition is repeated as an assertion, so a mismatch fails with both the expected
        // and the shown names.
        waitFor(() -> shown(activity).equals(expected));
        assertEquals(expected, shown(activity));
    }

    /** Taps the row, then runs the node services this starts. */
    protected void tap(Activity activity, String name) throws InterruptedException {
        waitFor(() -> shown(activity).contains(name));
        AbsListView list = list(activity);
        // indexOf finds the first row with the name, so when names repeat only the first is
        // tapped.
        int position = shown(activity).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        NodeServices.run(mApp);
    }

    /** Types the name into the name dialog; true if OK may be pressed. */
    protected static boolean type(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.view_name_input)).setText(name);
        // The OK button's enabled state reflects the dialog's check of the name, so a blank name
        // gives false.
        return dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
    }

    /** Presses OK, then runs the node services this starts. */
    protected void ok(AlertDialog dialog) throws InterruptedException {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NodeServices.run(mApp);
    }
}
