package com.pelladex.client.media;

import android.app.Service;
import android.content.Intent;

import com.pelladex.rest.PelladexResponseCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest extends MediaTestBase {

    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        return broadcasts.isEmpty() ? new Intent() : broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void stickyRestartAndFailedEncryptedDownloadWithoutOpenPlayer() throws Exception {
        startIn("/Secure", "secret.mp3");
        PlayerService player = player();
        // A sticky restart brings no intent
        assertEquals(Service.START_STICKY, player.onStartCommand(null, 0, 1));

        // No encryption password: the download fails, and the overlay hears of it
        mApp.startService(new Intent(mApp, PlayerService.class)
                .setAction(PlayerService.ACTION_PLAY)
                .putExtra(PlayerService.EXTRA_PARENT_NODE_ID, mFolderId)
                .putExtra(PlayerService.EXTRA_NODE_ID, id("secret.mp3")));
        runUntil(() -> PlayerService.EVENT_FAILED.equals(lastBroadcast().getAction()));
        assertEquals(PelladexResponseCode.CRYPTO_PASSWORD_MISSING.getNumber(),
                lastBroadcast().getIntExtra(PlayerService.EXTRA_ERROR_CODE, 0));
    }
}
