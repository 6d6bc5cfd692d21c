/*
 * Shows one video node full-screen. onCreate reads the node id from the intent. It plays the
 * cached download file directly when its row is finished and the file exists; otherwise TokenTask
 * fetches a download token in the background and the stream URL built from it is played. Both the
 * SurfaceHolder callbacks and play() hand the current surface to the player, because either may
 * happen first. Player state and error callbacks drive the progress bar, the error text and the
 * MediaController, whose tap handler only works once a player exists.
 */
package com.pelladex.client.media;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.activity.applock.AppLockSecuredActivity;
import com.pelladex.client.data.PelladexProviderContract.Downloads;
import com.pelladex.client.service.download.DownloadTask;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.model.DownloadToken;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.File;
import java.io.IOException;

import retrofit2.Response;

/**
 * Plays the video node of the extra "VideoNode" on a surface: the file of the download cache, or
 * else the stream of a download token.
 */
public class VideoPlayerActivity extends AppLockSecuredActivity
        implements MyPlayer.Listener, SurfaceHolder.Callback {

    private static final String LOG_TAG = VideoPlayerActivity.class.getSimpleName();

    private PelladexApplication mApplication;
    private long mNodeId;
    private MyPlayer mPlayer;
    /**
     * Surface of the SurfaceView while it exists, null before surfaceCreated and after
     * surfaceDestroyed; play() uses it when the surface came first.
     */
    private Surface mSurface;
    private MediaController mMediaController;
    private View mContainer;
    private SurfaceView mSurfaceView;
    private ProgressBar mProgress;
    private TextView mErrorView;
    /**
     * Set only when the node was not cached, so onDestroy has a task to cancel only then.
     */
    private TokenTask mTokenTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        mApplication = (PelladexApplication) getApplication();

        mContainer = findViewById(R.id.container_video);
        mSurfaceView = (SurfaceView) findViewById(R.id.surface_video);
        mProgress = (ProgressBar) findViewById(R.id.progress_video);
        mErrorView = (TextView) findViewById(R.id.text_video_error);
        mSurfaceView.getHolder().addCallback(this);
        mMediaController = new MediaController(this);
        mMediaController.setAnchorView(mContainer);
        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) mMediaController.show();
            }
        });

        // Without the extra the id is 0, which then goes into the cache check and the token
        // request like any other id.
        mNodeId = getIntent().getLongExtra("VideoNode", 0);
        File file = new File(getFilesDir(), PelladexConstants.FilePaths.DOWNLOADS + "/" + mNodeId);
        if (DownloadTask.isCached(this, Downloads.buildUri(mNodeId), file)) {
            Log.d(LOG_TAG, String.format("Playing node '%d' from cache.", mNodeId));
            // Cached playback passes -1 as the node id to the renderer builder, while the stream
            // path passes mNodeId.
            play(Uri.parse(file.getAbsolutePath()), -1);
        } else {
            mTokenTask = new TokenTask();
            mTokenTask.execute(mNodeId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayer != null) {
            // Only pauses; the player stays alive until onDestroy releases it.
            mPlayer.getPlayerControl().pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTokenTask != null) {
            // With cancel(true), AsyncTask does not call onPostExecute, so play() is not reached
            // after the activity is gone.
            mTokenTask.cancel(true);
        }
        mMediaController.hide();
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    private void play(Uri uri, long nodeId) {
        ExtractorRendererBuilder rendererBuilder = new ExtractorRendererBuilder(this,
                mApplication.getUserAgent(), uri, null, nodeId, PelladexConstants.FileType.VIDEO);
        // A new player is built on each call; play() runs once per activity, either from onCreate
        // for the cache or from onPostExecute for the stream.
        mPlayer = new MyPlayer(rendererBuilder);
        mPlayer.addListener(this);
        mPlayer.setPlayWhenReady(true);
        // If the surface is not created yet, surfaceCreated attaches it later.
        if (mSurface != null) {
            mPlayer.setSurface(mSurface);
        }
        mPlayer.prepare();
        // The controller gets the player control only now, which is why the tap handler checks
        // mPlayer first.
        mMediaController.setMediaPlayer(mPlayer.getPlayerControl());
    }

    private void showError(PelladexResponseCode errorCode) {
        mProgress.setVisibility(View.GONE);
        mErrorView.setText(errorCode.getTextResId());
        mErrorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // The progress bar stays visible through idle, preparing and buffering, and goes away once
        // playback is ready or ended.
        if (playbackState == ExoPlayer.STATE_READY || playbackState == ExoPlayer.STATE_ENDED) {
            mProgress.setVisibility(View.GONE);
        }
        if (playbackState == ExoPlayer.STATE_ENDED) {
            // A timeout of 0 keeps the controls visible at the end until the user dismisses them.
            mMediaController.show(0);
        }
    }

    @Override
    public void onError(Exception e) {
        Log.e(LOG_TAG, "Playback failed: " + e.getCause());
        // Only the wrapped cause is inspected: an unrecognized container format shows
        // MEDIA_NOT_SUPPORTED, and every other failure shows MEDIA_PLAYBACK_ERROR.
        showError(e.getCause() instanceof ExtractorSampleSource.UnrecognizedInputFormatException ?
                PelladexResponseCode.MEDIA_NOT_SUPPORTED : PelladexResponseCode.MEDIA_PLAYBACK_ERROR);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        // Fit the surface into the screen with the video's aspect ratio.
        int containerWidth = mContainer.getWidth();
        int containerHeight = mContainer.getHeight();
        // Before layout the container is 0 by 0, and a zero video size would divide by zero below,
        // so the surface keeps its size until a later call.
        if (width == 0 || height == 0 || containerWidth == 0 || containerHeight == 0) {
            return;
        }
        // Aspect is the displayed width over height; for example, 1920 by 1080 with square pixels
        // gives 1.778.
        float aspect = width * pixelWidthHeightRatio / height;
        ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
        // A wider container fits by height, a narrower one by width. For a 1080 by 1920 container,
        // 0.5625 is below 1.778, so the surface becomes 1080 wide and (int)(1080 / 1.778) = 607
        // high. A 2000 by 1000 container gives 1000 high and 1777 wide.
        if ((float) containerWidth / containerHeight > aspect) {
            params.height = containerHeight;
            params.width = (int) (containerHeight * aspect);
        } else {
            params.width = containerWidth;
            params.height = (int) (containerWidth / aspect);
        }
        mSurfaceView.setLayoutParams(params);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurface = holder.getSurface();
        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player drops the surface here, since a surface is no longer valid after
        // surfaceDestroyed returns.
        mSurface = null;
        if (mPlayer != null) {
            mPlayer.setSurface(null);
        }
    }

    /**
     * Fetches a download token for the node and plays its stream, or shows why it cannot.
     */
    private class TokenTask extends AsyncTask<Long, Void, String> {

        /**
         * Stays null when the request was interrupted, so onPostExecute then shows nothing.
         */
        private PelladexResponseCode mErrorCode;

        @Override
        protected String doInBackground(Long... params) {
            long nodeId = params[0];
            try {
                Response<DownloadToken> response = HttpUtils.executeHttpRequest(LOG_TAG,
                        mApplication.getPelladexService().getDownloadToken(
                                mApplication.getAuthToken(), nodeId));
                if (response.isSuccessful()) {
                    // Only a successful response yields a token string; every other path returns
                    // null.
                    return response.body().token;
                }
                mErrorCode = PelladexErrorParser.parseDownloadError(response);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, String.format(
                        "Creation of download token for file '%d' was canceled!", nodeId));
            } catch (IOException e) {
                mErrorCode = PelladexResponseCode.NETWORK_COMMUNICATION_ERROR;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String token) {
            if (token != null) {
                String uri = mApplication.buildApiUrl("downloads", token);
                Log.d(LOG_TAG, String.format("Playing node '%d' from URL.", mNodeId));
                play(Uri.parse(uri), mNodeId);
            } else if (mErrorCode != null) {
                showError(mErrorCode);
            }
        }
    }
}
