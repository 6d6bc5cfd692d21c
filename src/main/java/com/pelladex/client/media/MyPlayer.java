/*
 * Wraps one MediaPlayer and maps its callbacks onto ExoPlayer's state numbers, which listeners
 * receive through onStateChanged. prepare sets the data source, starts async preparation and moves
 * from IDLE to PREPARING. onPrepared moves to READY and starts playback if play-when-ready is set.
 * Play, pause and seeks follow, ending in ENDED, or in IDLE after an error. mReleased guards every
 * entry point and callback, so calls and late callbacks after release() change nothing. Streamed
 * audio also gets its tags read on a separate thread.
 */
package com.pelladex.client.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays what an ExtractorRendererBuilder names with android.media.MediaPlayer and reports in
 * ExoPlayer's terms: STATE_READY after preparing and after each play, pause and seek, STATE_ENDED
 * at the end, errors as ExoPlaybackException. Calls after release() do nothing.
 */
public class MyPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnBufferingUpdateListener {

    public interface Listener {

        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    private static final String LOG_TAG = MyPlayer.class.getSimpleName();

    private final ExtractorRendererBuilder mRendererBuilder;
    private final MediaPlayer mMediaPlayer;
    private final PlayerControl mPlayerControl;
    /**
     * Copy-on-write, so a listener added while reportState iterates does not disturb the loop.
     */
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * An ExoPlayer state constant: IDLE before prepare, after an error and after release.
     */
    private int mPlaybackState = ExoPlayer.STATE_IDLE;
    /**
     * The wanted playing state. It is kept even while preparing and applied in onPrepared.
     */
    private boolean mPlayWhenReady;
    private boolean mReleased;
    private int mBufferedPercentage;

    public MyPlayer(ExtractorRendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mPlayerControl = new PlayerControl(this);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public PlayerControl getPlayerControl() {
        return mPlayerControl;
    }

    public void setSurface(Surface surface) {
        if (!mReleased) {
            mMediaPlayer.setSurface(surface);
        }
    }

    public void prepare() {
        // A released player, or one already past IDLE, ignores the call.
        if (mReleased || mPlaybackState != ExoPlayer.STATE_IDLE) {
            return;
        }
        try {
            mRendererBuilder.buildRenderers(mMediaPlayer);
            mMediaPlayer.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            Log.e(LOG_TAG, "Media could not be opened: " + e.getMessage());
            // Reported later, as ExoPlayer does, so callers finish setting up first.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!mReleased) reportError(e);
                }
            });
            return;
        }
        // PREPARING is reported only after the source opened; an open failure leaves the state at
        // IDLE.
        mPlaybackState = ExoPlayer.STATE_PREPARING;
        reportState();
        // Tag reading starts alongside preparation and does not wait for it.
        if (mRendererBuilder.isAudioStream()) {
            fetchStreamTags();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // The flag is stored in every state, so a call made during preparation takes effect in
        // onPrepared.
        mPlayWhenReady = playWhenReady;
        // Playing again after the end starts over; pausing there changes nothing.
        if (!mReleased && (mPlaybackState == ExoPlayer.STATE_READY
                || (playWhenReady && mPlaybackState == ExoPlayer.STATE_ENDED))) {
            mPlaybackState = ExoPlayer.STATE_READY;
            if (playWhenReady) {
                mMediaPlayer.start();
            } else if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            reportState();
        }
    }

    public void seekTo(long positionMs) {
        // Seeks before preparation and after release are dropped. onSeekComplete later reports
        // READY, which also leaves ENDED.
        if (!mReleased && (mPlaybackState == ExoPlayer.STATE_READY
                || mPlaybackState == ExoPlayer.STATE_ENDED)) {
            mMediaPlayer.seekTo((int) positionMs);
        }
    }

    public boolean isPlaying() {
        // Requires READY as well as a playing MediaPlayer, so it is false while preparing, after
        // the end and after release.
        return !mReleased && mPlaybackState == ExoPlayer.STATE_READY && mMediaPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        // Returns 0 until prepared and after release, so MediaPlayer is never asked in states
        // where it cannot answer.
        return isPrepared() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return isPrepared() ? mMediaPlayer.getDuration() : 0;
    }

    public int getBufferedPercentage() {
        return mBufferedPercentage;
    }

    public int getAudioSessionId() {
        return mReleased ? 0 : mMediaPlayer.getAudioSessionId();
    }

    public void release() {
        if (!mReleased) {
            // The flag is set before releasing, so callbacks and posted runnables that arrive
            // later see it and return.
            mReleased = true;
            mPlaybackState = ExoPlayer.STATE_IDLE;
            mMediaPlayer.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mReleased) return;
        mPlaybackState = ExoPlayer.STATE_READY;
        // Playback starts here only if play was requested while preparing; otherwise READY is
        // reported as paused.
        if (mPlayWhenReady) {
            mMediaPlayer.start();
        }
        reportState();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mReleased) return;
        // ENDED leaves playWhenReady as it was; a later setPlayWhenReady(true) restarts playback.
        mPlaybackState = ExoPlayer.STATE_ENDED;
        reportState();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mReleased) return;
        // Any finished seek reports READY, so seeking after the end takes the player out of ENDED.
        mPlaybackState = ExoPlayer.STATE_READY;
        reportState();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(LOG_TAG, String.format("Playback failed (%d, %d).", what, extra));
        if (!mReleased) {
            mPlaybackState = ExoPlayer.STATE_IDLE;
            // Media no decoder can read is what ExoPlayer reports as unrecognized input.
            if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                    || extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                reportError(new ExtractorSampleSource.UnrecognizedInputFormatException(
                        "Media format not supported"));
            } else {
                reportError(new IOException("Playback failed (" + what + ", " + extra + ")"));
            }
        }
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (mReleased) return;
        for (Listener listener : mListeners) {
            // MediaPlayer gives only width and height, so rotation is passed as 0 and the pixel
            // aspect as 1.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mBufferedPercentage = percent;
    }

    private boolean isPrepared() {
        return !mReleased && (mPlaybackState == ExoPlayer.STATE_READY
                || mPlaybackState == ExoPlayer.STATE_ENDED);
    }

    private void reportState() {
        for (Listener listener : mListeners) {
            listener.onStateChanged(mPlayWhenReady, mPlaybackState);
        }
    }

    private void reportError(Exception cause) {
        // The cause is wrapped once, and the same ExoPlaybackException goes to every listener.
        ExoPlaybackException e = new ExoPlaybackException(cause);
        for (Listener listener : mListeners) {
            listener.onError(e);
        }
    }

    /**
     * A stream's tags are read beside the playing and handed on unless the player was released
     * meanwhile.
     */
    private void fetchStreamTags() {
        // The Handler posts to the main looper, so sendTags and the mReleased check run there
        // rather than on the worker thread.
        final CacheWriter cacheWriter = new CacheWriter(mRendererBuilder.getContext());
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This blocks the worker thread while the stream's tags are read, apart from the
                // MediaPlayer.
                final MetaTags metaTags = cacheWriter.fetchTags(mRendererBuilder.getUri(),
                        mRendererBuilder.getHeaders());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mReleased && metaTags != null) {
                            cacheWriter.sendTags(metaTags);
                        }
                    }
                });
            }
        }).start();
    }
}
