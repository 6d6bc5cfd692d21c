package com.pelladex.client.media;

import android.app.Service;
import android.content.Intent;

import com.pelladex.rest.PelladexResponseCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private final MediaTests mMedia = new MediaTests();

    @After
    public void tearDown() {
        mMedia.server.stop();
    }

    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(mMedia.app).getBroadcastIntents();
        return broadcasts.isEmpty() ? new Intent() : broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void stickyRestartAndFailedEncryptedDownloadWithoutOpenPlayer() throws Exception {
        mMedia.startIn("/Secure", "secret.mp3");
        PlayerService player = mMedia.player();
        // A sticky restart brings no intent
        assertEquals(Service.START_STICKY, player.onStartCommand(null, 0, 1));

        // No encryption password: the download fails, and the overlay hears of it
        mMedia.app.startService(new Intent(mMedia.app, PlayerService.class)
                .setAction(PlayerService.ACTION_PLAY)
                .putExtra(PlayerService.EXTRA_PARENT_NODE_ID, mMedia.folderId)
                .putExtra(PlayerService.EXTRA_NODE_ID, mMedia.id("secret.mp3")));
        mMedia.waitFor(() -> PlayerService.EVENT_FAILED.equals(lastBroadcast().getAction()));
        assertEquals(PelladexResponseCode.CRYPTO_PASSWORD_MISSING.getNumber(),
                lastBroadcast().getIntExtra(PlayerService.EXTRA_ERROR_CODE, 0));
    }
}
