package com.pelladex.client.media;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.data.PelladexProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Objects;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest extends MediaTestBase {

    /** Opens the player as a tap on the file in the browser does. */
    private AudioPlayerActivity open(String name) {
        player();
        Intent intent = new Intent(mApp, AudioPlayerActivity.class)
                .putExtra("parent_id", mFolderId)
                .putExtra("node_id", id(name));
        return Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
    }

    /** Sends an action as the browser's audio overlay does. */
    private void control(String action) {
        mApp.startService(new Intent(mApp, PlayerService.class).setAction(action));
    }

    /** Waits for the overlay's event, as the browser reads it. */
    private void waitForEvent(final String action, final String title) throws Exception {
        runUntil(() -> {
            Intent event = PlayerService.getLastEvent();
            return event != null && action.equals(event.getAction())
                    && Objects.equals(title, event.getStringExtra("TITLE"));
        });
    }

    @Test
    public void playsTappedTrackThenNextPausesResumesAndStops() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        start("b.mp3", "a.mp3", "cover.png");
        AudioPlayerActivity activity = open("a.mp3");

        waitForEvent(PlayerService.EVENT_START, "a");
        assertEquals("a", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
        assertEquals(2, ((ListView) activity.findViewById(R.id.list_playlist)).getCount());

        control(PlayerService.ACTION_NEXT);
        waitForEvent(PlayerService.EVENT_START, "b");
        assertEquals(id("b.mp3"), player().getCurrentNodeId());
        runUntil(() -> player().isPaused()); // played a moment
        control(PlayerService.ACTION_PAUSE);
        waitForEvent(PlayerService.EVENT_PAUSE, "b");
        control(PlayerService.ACTION_RESUME);
        waitForEvent(PlayerService.EVENT_START, "b");
        control(PlayerService.ACTION_STOP);
        waitForEvent(PlayerService.EVENT_STOP, null);
    }

    @Test
    public void cachedTrackShowsItsTags() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        start("c.mp3");
        File file = new File(mApp.getFilesDir(), "downloads/" + id("c.mp3"));
        Files.write(file.toPath(), "c.mp3".getBytes());
        ContentValues values = new ContentValues();
        values.put("_id", id("c.mp3"));
        values.put("status", PelladexConstants.DownloadStatus.FINISHED);
        mApp.getContentResolver().insert(PelladexProviderContract.Downloads.CONTENT_URI, values);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        AudioPlayerActivity activity = open("c.mp3");

        waitForEvent(PlayerService.EVENT_START, "Song");
        assertEquals("Song", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
        assertEquals("Band", ((TextView) activity.findViewById(R.id.text_artist_album)).getText().toString());
    }

    @Test
    public void fileThePlayerCannotReadShowsThePlayerError() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            info.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN,
                    MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            return info;
        });
        start("broken.mp3");
        AudioPlayerActivity activity = open("broken.mp3");

        TextView error = (TextView) activity.findViewById(R.id.text_player_error);
        runUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.E199), error.getText().toString());
    }
}
