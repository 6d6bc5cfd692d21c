/*
 * Tests PlayerService by sending it intents and reading the outcome from the app's broadcasts and
 * PlayerService.getLastEvent. The cases are a sticky restart with a null intent, and a download in
 * "/Secure" that fails and is tried again. Others skip past a track deleted on the server, and
 * send a stop while an encrypted download still waits for its worker.
 */
package com.pelladex.client.media;

import android.app.Service;
import android.content.Intent;

import com.pelladex.client.PelladexConstants;
import com.pelladex.rest.model.DeleteNodeRequest;

import com.pelladex.rest.PelladexResponseCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest extends MediaTestBase {

    /**
     * Returns an empty Intent rather than null when nothing was broadcast, so getAction() is null
     * and the action checks simply stay false until a broadcast arrives.
     */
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
        mApp.startService(play(id("secret.mp3")));
        // The failure comes as a broadcast whose EXTRA_ERROR_CODE holds the response code's
        // number.
        runUntil(() -> PlayerService.EVENT_FAILED.equals(lastBroadcast().getAction()));
        assertEquals(PelladexResponseCode.CRYPTO_PASSWORD_MISSING.getNumber(),
                lastBroadcast().getIntExtra(PlayerService.EXTRA_ERROR_CODE, 0));

        // The player's tap on the same track tries again
        shadowOf(mApp).clearBroadcastIntents();
        // Broadcasts were cleared just before, so the wait below can only be met by this second
        // failure.
        mApp.startService(play(id("secret.mp3")).putExtra(PlayerService.EXTRA_CONTINUE_PLAYBACK, true));
        runUntil(() -> PlayerService.EVENT_FAILED.equals(lastBroadcast().getAction()));
    }

    private Intent play(long nodeId) {
        // The intent carries the folder as parent and the track's node id, as the overlay's play
        // request does.
        return new Intent(mApp, PlayerService.class).setAction(PlayerService.ACTION_PLAY)
                .putExtra(PlayerService.EXTRA_PARENT_NODE_ID, mFolderId)
                .putExtra(PlayerService.EXTRA_NODE_ID, nodeId);
    }

    @Test
    public void skipPastATrackTheServerRefusesThenDestroyReleasesThePlayer() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        start("a.mp3", "b.mp3", "c.mp3");
        mApp.startService(play(id("a.mp3")));
        waitForEvent(PlayerService.EVENT_START, "a");

        // "b" was deleted by another client; its download token is refused
        DeleteNodeRequest delete = new DeleteNodeRequest();
        // b is deleted on the server after it was stored locally, so the local playlist still
        // lists it.
        delete.nodeIds = new Long[] { id("b.mp3") };
        mApp.getPelladexService().deleteNodes(mApp.getCurrentAuthToken(), delete).execute();
        control(PlayerService.ACTION_NEXT);
        // The next after a lands on b and fails. The next after that reaches c, so a failed track
        // does not end the playlist.
        runUntil(() -> PlayerService.EVENT_FAILED.equals(lastBroadcast().getAction()));
        control(PlayerService.ACTION_NEXT);
        waitForEvent(PlayerService.EVENT_START, "c");

        // onDestroy is called directly on the same instance; afterwards it reports not playing.
        player().onDestroy();
        assertFalse(player().isPlaying());
    }

    @Test
    public void stopRightAfterAnEncryptedDownloadStartsThenTheNextTrackStarts() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        startIn("/Secure", "secret.mp3", "cached.mp3");
        cache("cached.mp3");

        // the download waits for the worker; the stop comes first
        List<Runnable> worker = new ArrayList<>();
        // AsyncTask runnables are collected instead of run, so the download is held back until the
        // forEach below.
        ShadowPausedAsyncTask.overrideExecutor(worker::add);
        player().onStartCommand(play(id("secret.mp3")), 0, 1);
        // Start ids 1 and 2: the stop reaches the service while the download is still only queued.
        player().onStartCommand(new Intent(PlayerService.ACTION_STOP), 0, 2);
        // The held download runs only after the stop, and is expected to end as CANCELED.
        worker.forEach(Runnable::run);
        idle();
        assertEquals(PelladexConstants.DownloadStatus.CANCELED, downloadStatus(id("secret.mp3")));

        shadowOf(mApp).clearBroadcastIntents();
        mApp.startService(play(id("cached.mp3")));
        waitForEvent(PlayerService.EVENT_START, "cached");
        // None of the broadcasts since clearing is a stop, so the canceled download did not send a
        // late stop that ended the next track.
        for (Intent broadcast : shadowOf(mApp).getBroadcastIntents()) {
            assertNotEquals(PlayerService.EVENT_STOP, broadcast.getAction());
        }
    }
}
