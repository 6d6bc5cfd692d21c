package com.pelladex.client.activity.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.pelladex.client.R;
import com.pelladex.client.activity.login.StartActivity;
import com.pelladex.client.activity.setting.SettingsActivity;
import com.pelladex.client.service.node.NodeServices;
import com.pelladex.server.PelladexServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DirectoryActivityTest extends BrowserTestBase {

    @Test
    public void rootListsTheRoomsAndARoomOpensAndBackReturns() throws Exception {
        DirectoryActivity activity = startDirectory();
        assertShows(activity, "Documents", "Photos", "Secure");

        tap(activity, "Documents");
        assertShows(activity, "Reports", "notes.txt");
        assertEquals("Documents", activity.getSupportActionBar().getTitle());

        // Back inside a room goes up to the parent rather than leaving the browser. The fetch it
        // starts needs NodeServices.run before the list is checked.
        activity.onBackPressed();
        NodeServices.run(mApp);
        assertShows(activity, "Documents", "Photos", "Secure");
        // At the root, the title is the root title string rather than a node name.
        assertEquals(activity.getString(R.string.activity_title_node_root), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void roomAndFolderInsideAreCreatedButNoBlankName() throws Exception {
        DirectoryActivity activity = startDirectory();
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = dialog(activity, "create_room_fragment");
        // A single space counts as blank, so OK stays disabled and type returns false.
        assertFalse(type(dialog, " "));
        assertTrue(type(dialog, "Projects"));
        ok(dialog);
        // Rows are in name order, so the new room Projects appears between Photos and Secure.
        assertShows(activity, "Documents", "Photos", "Projects", "Secure");

        tap(activity, "Projects");
        activity.findViewById(R.id.fab).performClick();
        // Inside a room, the button opens a chooser list. Item 1 is the folder entry, passed as
        // position and id with no view.
        dialog(activity, "create_fragment").getListView().performItemClick(null, 1, 1); // folder
        dialog = dialog(activity, "create_folder_fragment");
        assertFalse(type(dialog, ""));
        type(dialog, "Drafts");
        ok(dialog);
        assertShows(activity, "Drafts");
        assertEquals("folder", mServer.node("/Projects/Drafts").type);
    }

    @Test
    public void folderAndFileAreRenamed() throws Exception {
        DirectoryActivity activity = startDirectory();
        tap(activity, "Documents");

        select(activity, R.id.action_edit, "Reports");
        AlertDialog dialog = dialog(activity, "edit_fragment");
        assertEquals("Reports", ((TextView) dialog.findViewById(R.id.view_name_input)).getText().toString());
        type(dialog, "Archive");
        ok(dialog);
        select(activity, R.id.action_edit, "notes.txt");
        dialog = dialog(activity, "edit_fragment");
        type(dialog, "memo.txt");
        ok(dialog);

        assertShows(activity, "Archive", "memo.txt");
        // The folder keeps its contents after the rename: report.txt is now found under the new
        // path.
        assertNotNull(mServer.node("/Documents/Archive/report.txt"));
        assertNotNull(mServer.node("/Documents/memo.txt"));
    }

    @Test
    public void fileIsCopiedAndMovedThroughThePicker() throws Exception {
        DirectoryActivity activity = startDirectory();
        tap(activity, "Documents");

        select(activity, R.id.action_copy, "notes.txt");
        pick(activity, "Documents", "Reports");
        // A copy leaves the original in place, so the file exists in both Documents and Reports.
        assertNotNull(mServer.node("/Documents/notes.txt"));
        assertNotNull(mServer.node("/Documents/Reports/notes.txt"));

        tap(activity, "Reports");
        assertShows(activity, "notes.txt", "report.txt");
        select(activity, R.id.action_move, "report.txt");
        // Moving the file to Documents removes it from Reports, which now shows only the copied
        // notes.txt.
        pick(activity, "Documents");
        assertShows(activity, "notes.txt");
        assertNotNull(mServer.node("/Documents/report.txt"));
        assertNull(mServer.node("/Documents/Reports/report.txt"));
    }

    @Test
    public void twoNodesAreDeletedThroughTheSelectionMenu() throws Exception {
        DirectoryActivity activity = startDirectory();
        tap(activity, "Documents");

        // Both rows are checked before the action is picked, so one delete dialog covers both
        // nodes.
        select(activity, R.id.action_delete, "Reports", "notes.txt");
        ok(dialog(activity, "delete_fragment"));

        // With no names given, the list is expected to be empty.
        assertShows(activity);
        assertNull(mServer.node("/Documents/Reports"));
        assertNull(mServer.node("/Documents/notes.txt"));
    }

    @Test
    public void shareLinkCarriesTheServersAccessKey() throws Exception {
        DirectoryActivity activity = startDirectory();
        tap(activity, "Documents");

        select(activity, R.id.action_share, "notes.txt");
        ok(dialog(activity, "create_download_share_fragment"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The link is shared through a chooser intent that wraps the send intent, and the link is
        // the inner intent's EXTRA_TEXT. It must be the server URL's public share path followed by
        // a non-empty key.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String prefix = mServerUrl + "/#/public/shares-downloads/";
        assertTrue(link, link.startsWith(prefix) && link.length() > prefix.length());
        // the server counts the share it made
        PelladexServer.Node notes = mServer.node("/Documents/notes.txt");
        // The node is fetched again through the REST service with the current token. A count of 1
        // shows that exactly one share was made.
        assertEquals(Integer.valueOf(1), mApp.getPelladexService()
                .getNode(mApp.getCurrentAuthToken(), notes.id).execute().body().cntDownloadShares);
    }

    @Test
    public void detailsShowTheNodesFields() throws Exception {
        DirectoryActivity activity = startDirectory();
        tap(activity, "Documents");

        select(activity, R.id.action_info, "notes.txt");

        String details = ((TextView) dialog(activity, "node_details_fragment").findViewById(android.R.id.message))
                .getText().toString();
        assertTrue(details, details.contains(activity.getString(R.string.details_path) + ": /Documents/"));
        assertTrue(details, details.contains(activity.getString(R.string.details_type) + ": file"));
        // The details also carry the seeded creator's display name.
        assertTrue(details, details.contains("Ulla User"));
    }

    @Test
    public void failedFetchShowsItsError() throws Exception {
        DirectoryActivity activity = startDirectory();
        // With the server stopped, the refresh below fails. The browser reports this in a
        // snackbar, whose text view exists only once the snackbar is shown.
        mServer.stop();

        activity.handleRefreshNode(0L);
        NodeServices.run(mApp);

        waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        TextView snackbar = activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.message_e_node_sync_failed), snackbar.getText().toString());
    }

    @Test
    public void settingsOpenFromTheDrawer() throws Exception {
        DirectoryActivity activity = startDirectory();

        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));

        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutReturnsToTheStartAndEndsTheSession() throws Exception {
        DirectoryActivity activity = startDirectory();
        String token = mApp.getCurrentAuthToken();

        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));
        // Confirming the dialog launches the start screen, finishes the browser and drops the
        // stored token.
        ok(dialog(activity, "logout_fragment"));

        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(mApp.getTokenData());
        // The old token is tried against the account endpoint until it is refused with 401, which
        // shows the server ended the session too. The AtomicInteger lets the lambda pass out the
        // last status for the assertion.
        AtomicInteger status = new AtomicInteger();
        waitFor(() -> status(token, status) == 401);
        assertEquals(401, status.get());
    }

    private int status(String token, AtomicInteger status) {
        // Any failure, such as a refused connection, is recorded as -1, so the poll keeps trying
        // instead of throwing.
        try {
            status.set(mApp.getPelladexService().getUserAccount(token).execute().code());
        } catch (Exception e) {
            status.set(-1);
        }
        return status.get();
    }

    /** Checks the rows and picks an action of the selection menu. */
    private void select(DirectoryActivity activity, int actionId, String... names) throws InterruptedException {
        for (String name : names) {
            waitFor(() -> shown(activity).contains(name));
            // The row's position in the shown names is its adapter position, which setItemChecked
            // expects.
            list(activity).setItemChecked(shown(activity).indexOf(name), true);
        }
        DirectoryFragment fragment = (DirectoryFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("directory_fragment");
        // The action is called directly with a menu item that carries only the id, and it must
        // report the action handled by returning true.
        assertTrue(fragment.onActionItemClicked(null, new RoboMenuItem(actionId)));
    }

    /** Picks the folder at the path in the picker the activity started, and hands back its result. */
    private void pick(DirectoryActivity activity, String... path) throws InterruptedException {
        // The browser started the picker for a result. The same request intent builds the picker,
        // so the picker gets its extras, and the intent is then passed back with the picker's
        // result code and data.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, request.intent).setup().get();
        NodeServices.run(mApp);
        // Path names are tapped in order from the picker's first list, so "Documents", "Reports"
        // opens Reports.
        for (String name : path) {
            tap(picker, name);
        }
        shadowOf(picker).clickMenuItem(R.id.action_pick);
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        // Runs the copy or move that the browser starts on receiving the picked folder.
        NodeServices.run(mApp);
    }
}
