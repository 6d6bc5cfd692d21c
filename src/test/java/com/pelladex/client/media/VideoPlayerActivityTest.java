/*
 * Opens the video player for a node and checks that the MediaPlayer it creates plays a URI that
 * serves the file's bytes. The create listener records each shadow player, so the test can reach
 * the one the activity made.
 */
package com.pelladex.client.media;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest extends MediaTestBase {

    @Test
    public void videoPlaysTheFileOfItsNode() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Registered before the activity is built, so the activity's player is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        start("clip.mp4");

        Robolectric.buildActivity(VideoPlayerActivity.class, new Intent(mApp,
                VideoPlayerActivity.class).putExtra("VideoNode", id("clip.mp4"))).setup();

        // Waits until the first player created is really playing, not just prepared.
        runUntil(() -> !players.isEmpty() && players.get(0).isReallyPlaying());
        // The source URI is opened with java.net.URL, so it must be readable from the test JVM.
        // The bytes must equal the upload, which for a non-PNG file is its own name.
        try (InputStream in = new URL(players.get(0).getSourceUri().toString()).openStream()) {
            assertArrayEquals("clip.mp4".getBytes(), in.readAllBytes());
        }
    }
}
