/*
 * Adapts MyPlayer to MediaController's interface by forwarding each call. Play and pause only flip
 * play-when-ready, so MyPlayer decides when playback really starts.
 */
package com.pelladex.client.media;

import android.widget.MediaController;

/**
 * Controls a MyPlayer: play and pause set whether it plays once ready, as ExoPlayer's
 * PlayerControl does. Also serves a MediaController.
 */
public class PlayerControl implements MediaController.MediaPlayerControl {

    private final MyPlayer mPlayer;

    public PlayerControl(MyPlayer player) {
        mPlayer = player;
    }

    @Override
    public void start() {
        mPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        mPlayer.setPlayWhenReady(false);
    }

    @Override
    public int getDuration() {
        // MyPlayer's long comes from MediaPlayer's int milliseconds, so narrowing back loses
        // nothing.
        return (int) mPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return (int) mPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int timeMillis) {
        mPlayer.seekTo(timeMillis);
    }

    @Override
    public boolean isPlaying() {
        // False while preparing, since MyPlayer requires READY.
        return mPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mPlayer.getBufferedPercentage();
    }

    @Override
    public boolean canPause() {
        // Pause and both seek directions are always offered; MyPlayer ignores seeks before
        // preparation.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }
}
