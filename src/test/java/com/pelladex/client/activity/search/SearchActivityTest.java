/*
 * Drives SearchActivity under Robolectric and checks which hits it lists for typed text, for a
 * search limited to one node, after sort and filter menu clicks, and when a hit is tapped. Each
 * test builds the activity through search, which passes the node id as an intent extra and then
 * runs NodeServices so pending node work has finished before enter types into the search field.
 * assertShows compares hits in order, so the expected order after each menu click is part of what
 * is checked.
 */
package com.pelladex.client.activity.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.pelladex.client.R;
import com.pelladex.client.activity.directory.BrowserTestBase;
import com.pelladex.client.service.download.DownloadService;
import com.pelladex.client.service.node.NodeServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends BrowserTestBase {

    @Test
    public void partOfANameFindsFilesInSubFoldersAndAnEmptySearchNothing() throws Exception {
        // Node id 0 searches everywhere; "PORT" must match both "Reports" and "report.txt", so
        // matching ignores case and includes folders.
        SearchActivity activity = search(0L);

        enter(activity, "PORT");
        assertShows(activity, "Reports", "report.txt");

        // Text made only of spaces must leave the list empty, not list every node.
        enter(activity, "  ");
        assertShows(activity);
    }

    @Test
    public void searchInsideARoomFindsOnlyItsNodes() throws Exception {
        // Passing the Photos node id limits hits to that node; "s" would also match other names
        // outside it.
        SearchActivity activity = search(mServer.node("/Photos").id);

        enter(activity, "s");
        assertShows(activity, "sunset.png");
    }

    @Test
    public void sortAndFilterChangeTheHits() throws Exception {
        SearchActivity activity = search(0L);
        enter(activity, ".");
        assertShows(activity, "notes.txt", "report.txt", "sunset.png");

        // No new text is entered, so the size sort must reorder the hits already shown.
        shadowOf(activity).clickMenuItem(R.id.action_sort_size);
        assertShows(activity, "sunset.png", "report.txt", "notes.txt");

        // The text filter drops sunset.png and keeps the size order set by the previous click.
        shadowOf(activity).clickMenuItem(R.id.action_filter_text);
        assertShows(activity, "report.txt", "notes.txt");
    }

    @Test
    public void tappedHitIsDownloadedAndOpened() throws Exception {
        installTextViewer();
        SearchActivity activity = search(0L);
        enter(activity, "notes");

        tap(activity, "notes.txt");
        // The viewer starts only after DownloadService has run, so the test runs it and then waits
        // for a started activity.
        runService(DownloadService.class);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The opened URI must give back exactly the bytes the server holds for that node.
        assertArrayEquals(mServer.node("/Documents/notes.txt").content, read(view.getData()));
    }

    private SearchActivity search(long nodeId) throws Exception {
        Intent intent = new Intent(mApp, SearchActivity.class).putExtra(SearchActivity.EXTRA_SEARCH_NODE_ID, nodeId);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Run after setup so the node work started by the new activity completes before any text
        // is entered.
        NodeServices.run(mApp);
        return activity;
    }

    private static void enter(SearchActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.view_search_string)).setText(text);
    }
}
