/*
 * Drives the audio player end to end under Robolectric. Each test sets how the shadow MediaPlayer
 * behaves and builds the "Media" folder with start. It then opens the player activity or the file
 * browser and pumps the services and main looper with runUntil or waitForEvent until the expected
 * event or view state shows. Playback control reaches PlayerService as intents, the same path the
 * browser's overlay uses. Results are read back from PlayerService.getLastEvent, the views and the
 * service itself. start must run before open or id, because both look files up in the folder it
 * created.
 */
package com.pelladex.client.media;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelladex.client.R;
import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.activity.gallery.ImageViewerActivity;
import com.pelladex.client.service.node.NodeServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest extends MediaTestBase {

    /** Opens the player as a tap on the file in the browser does. */
    private AudioPlayerActivity open(String name) {
        // Creating the service first registers its binder, so a bind from the activity reaches
        // this instance instead of finding no service.
        player();
        Intent intent = new Intent(mApp, AudioPlayerActivity.class)
                .putExtra("parent_id", mFolderId)
                .putExtra("node_id", id(name));
        // setup() takes the activity through create, start and resume, so its start and bind
        // requests are queued here. Playback itself only moves once runUntil hands the queued
        // intents to the service.
        return Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void playsTappedTrackThenNextPausesResumesAndStops() throws Exception {
        // Every source reports a 60000 ms track with a preparation delay of 0, so each track
        // prepares at once and has room to play and advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The image is uploaded alongside the tracks, but the playlist holds only the two tracks,
        // as the count of 2 below asserts.
        start("b.mp3", "a.mp3", "cover.png");
        AudioPlayerActivity activity = open("a.mp3");

        // With no tags cached for the file, the title shown is the file name without its
        // extension.
        waitForEvent(PlayerService.EVENT_START, "a");
        assertEquals("a", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
        assertEquals(2, ((ListView) activity.findViewById(R.id.list_playlist)).getCount());

        control(PlayerService.ACTION_NEXT);
        waitForEvent(PlayerService.EVENT_START, "b");
        assertEquals(id("b.mp3"), player().getCurrentNodeId());
        // Waits until the position has moved past 0, so the pause acts on a track that is really
        // playing.
        runUntil(() -> player().getPlayerControl().getCurrentPosition() > 0); // played a moment
        control(PlayerService.ACTION_PAUSE);
        waitForEvent(PlayerService.EVENT_PAUSE, "b");
        // A resume is reported as EVENT_START again, not as an event of its own.
        control(PlayerService.ACTION_RESUME);
        waitForEvent(PlayerService.EVENT_START, "b");
        control(PlayerService.ACTION_STOP);
        // The stop event carries no TITLE extra, so it is matched with null through
        // Objects.equals.
        waitForEvent(PlayerService.EVENT_STOP, null);
    }

    /** Taps the browser's row showing the name, then runs the node services this starts. */
    private void tap(DirectoryActivity browser, String name) throws Exception {
        // Rows are searched from last to first by building each row's view through the adapter and
        // comparing its name text. waitFor repeats the search because the list fills only after
        // the node services have delivered. row is an array so the lambda can hand back the index
        // it found.
        AbsListView list = browser.findViewById(R.id.list_nodes);
        int[] row = {-1};
        waitFor(() -> {
            // If no row matches, the index ends at -1 and false sends waitFor round again.
            for (row[0] = list.getCount() - 1; row[0] >= 0; row[0]--) {
                View view = list.getAdapter().getView(row[0], null, list);
                if (name.equals(((TextView) view.findViewById(R.id.view_node_name)).getText().toString())) {
                    return true;
                }
            }
            return false;
        });
        // The click is sent without a view. NodeServices.run then runs whatever node services the
        // click started, such as the fetch for an opened folder.
        list.performItemClick(null, row[0], list.getItemIdAtPosition(row[0]));
        NodeServices.run(mApp);
    }

    /** A finger on the view: down at the first x, moving through the others, up at the last. */
    private static void touch(View view, float... xs) {
        // All events share one timestamp. With xs of 0, 0 the result is a tap: down, then up at
        // the same spot. With 0, 150, 300 it is down, one move and up, a swipe of 300 to the right
        // at y 0. A single x sends only a down, and an empty array sends nothing.
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, xs[i], 0, 0));
        }
    }

    @Test
    public void browserPlaysTappedTrackInItsOverlayAndOpensVideoAndImage() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        start("a.mp3", "b.mp3", "clip.mp4", "sunset.png");
        // The service must exist before the browser starts, so the overlay's bind connects to it.
        player();
        DirectoryActivity browser = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        // Runs the services the browser's start began, so the root listing is stored before the
        // first tap looks for a row.
        NodeServices.run(mApp);
        tap(browser, "Documents");
        tap(browser, "Media");
        tap(browser, "a.mp3");
        // Tapping a track starts the audio player activity; the intent is popped here and carries
        // the same extras that open builds by hand.
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mFolderId, started.getLongExtra("parent_id", 0));
        assertEquals(id("a.mp3"), started.getLongExtra("node_id", 0));
        // Building the activity from the captured intent is what starts playback, which the
        // browser's overlay then reflects.
        Robolectric.buildActivity(AudioPlayerActivity.class, started).setup();

        View overlay = browser.findViewById(R.id.container_audio_overlay);
        TextView text = browser.findViewById(R.id.view_player_text);
        View play = browser.findViewById(R.id.image_player_play);
        runUntil(() -> overlay.getVisibility() == View.VISIBLE && "a".equals(text.getText().toString()));
        assertEquals(id("a.mp3"), player().getCurrentNodeId());
        touch(browser.findViewById(R.id.image_player_next), 0, 0);
        runUntil(() -> "b".equals(text.getText().toString())
                && player().getPlayerControl().getCurrentPosition() > 0); // played a moment
        touch(play, 0, 0);
        // The play button's tag holds the drawable it shows: the play arrow while paused, the
        // pause icon while playing.
        runUntil(() -> Integer.valueOf(R.drawable.ic_play_arrow_black_24dp).equals(play.getTag()));
        touch(play, 0, 0);
        runUntil(() -> Integer.valueOf(R.drawable.ic_pause_black_24dp).equals(play.getTag()));
        // A swipe across the overlay's text stops playback and hides the overlay.
        touch(text, 0, 150, 300); // swipe
        runUntil(() -> PlayerService.EVENT_STOP.equals(PlayerService.getLastEvent().getAction()));
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(player().isPlaying());

        // The video viewer gets only its node under "VideoNode", while the image viewer gets
        // parent and node the way the audio player does.
        tap(browser, "clip.mp4");
        started = shadowOf(browser).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id("clip.mp4"), started.getLongExtra("VideoNode", 0));
        tap(browser, "sunset.png");
        started = shadowOf(browser).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mFolderId, started.getLongExtra("parent_id", 0));
        assertEquals(id("sunset.png"), started.getLongExtra("node_id", 0));
    }

    @Test
    public void cachedTrackShowsItsTags() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        start("c.mp3");
        // cache writes the file as a finished download. The metadata added for its path is what
        // the retriever returns, so the tags come from the cached file.
        File file = cache("c.mp3");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        AudioPlayerActivity activity = open("c.mp3");

        // The tag title "Song" replaces the file-name title "c".
        waitForEvent(PlayerService.EVENT_START, "Song");
        assertEquals("Song", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
        assertEquals("Band", ((TextView) activity.findViewById(R.id.text_artist_album)).getText().toString());
    }

    @Test
    public void fileThePlayerCannotReadShowsThePlayerError() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            // The error fires 10 ms into playback with what MEDIA_ERROR_UNKNOWN and extra
            // MEDIA_ERROR_UNSUPPORTED, and the activity answers with the E199 string.
            info.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN,
                    MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            return info;
        });
        start("broken.mp3");
        AudioPlayerActivity activity = open("broken.mp3");

        TextView error = (TextView) activity.findViewById(R.id.text_player_error);
        // Each turn of runUntil moves looper time by 10 ms, which lets the scheduled error fire.
        runUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.E199), error.getText().toString());
    }
}
