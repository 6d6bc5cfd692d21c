/*
 * Plays the audio files of one folder as a started and bound Android service. Intents to
 * onStartCommand drive play, pause, resume, stop and skip. Play builds a playlist from the
 * provider's audio children of a parent node. playNode then takes a finished cached file,
 * downloads an encrypted node first through DownloadTask and plays it from the cache, or streams
 * any other node by a download token fetched off the main thread. Each path ends in
 * createNewPlayer, and the player's state changes come back through onStateChanged as broadcasts,
 * notifications and auto-advance. The flags mDownloading, mPreparing and mStopped coordinate these
 * main-thread callbacks, and sLastEvent keeps the latest state broadcast for screens that attach
 * later.
 */
package com.pelladex.client.media;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract.Downloads;
import com.pelladex.client.data.PelladexProviderContract.Nodes;
import com.pelladex.client.service.download.DownloadTask;
import com.pelladex.client.util.FileUtils;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.rest.HttpStatus;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.DownloadToken;
import com.pelladex.rest.parser.PelladexErrorParser;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.HttpDataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Registers itself on each player it creates, so player state changes and errors arrive in
 * onStateChanged and onError below.
 */
public class PlayerService extends Service implements MyPlayer.Listener {

    /**
     * Broadcast actions describing playback state; EVENT_META_DATA is also accepted as an incoming
     * action by onStartCommand, carrying tags to show.
     */
    public static final String EVENT_START = "de.ima.sharev4.event.START";
    public static final String EVENT_PAUSE = "de.ima.sharev4.event.PAUSE";
    public static final String EVENT_STOP = "de.ima.sharev4.event.STOP";
    public static final String EVENT_DOWNLOADING = "de.ima.sharev4.event.DOWNLOAD";
    public static final String EVENT_FAILED = "de.ima.sharev4.event.FAILED";
    public static final String EVENT_META_DATA = "de.ima.sharev4.event.META_DATA";
    /**
     * Actions accepted by onStartCommand; any other action string, other than EVENT_META_DATA,
     * throws UnsupportedOperationException there.
     */
    public static final String ACTION_PLAY = "de.ima.sharev4.action.PLAY";
    public static final String ACTION_RESUME = "de.ima.sharev4.action.RESUME";
    public static final String ACTION_PAUSE = "de.ima.sharev4.action.PAUSE";
    public static final String ACTION_STOP = "de.ima.sharev4.action.STOP";
    public static final String ACTION_PREVIOUS = "de.ima.sharev4.action.PREVIOUS";
    public static final String ACTION_NEXT = "de.ima.sharev4.action.NEXT";
    /**
     * Intent extra keys shared by the incoming commands and the outgoing broadcasts.
     */
    public static final String EXTRA_PARENT_NODE_ID = "PARENT_NODE_ID";
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_TITLE = "TITLE";
    public static final String EXTRA_ARTIST = "ARTIST";
    public static final String EXTRA_ALBUM = "ALBUM";
    public static final String EXTRA_PICTURE = "PICTURE";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
    /**
     * When true and the requested node is already the current one, ACTION_PLAY keeps the running
     * playback or download instead of restarting it.
     */
    public static final String EXTRA_CONTINUE_PLAYBACK = "CONTINUE_PLAYBACK";
    private static final String LOG_TAG = PlayerService.class.getSimpleName();
    /**
     * Static, so it outlives a service instance within the process; it holds start, pause, stop
     * and download events but never a failure broadcast.
     */
    private static Intent sLastEvent;

    private final IBinder mBinder = new PlayerBinder();
    /**
     * A single listener slot; registering another listener replaces the previous one.
     */
    private AudioPlayerListener mListener;
    /**
     * Rebuilt by play and getPlaylist; getNextNodeId removes entries whose node no longer exists
     * in the provider.
     */
    private ArrayList<PlayListItem> mPlaylist;
    private PelladexService mPelladexService;
    private PelladexApplication mApplication;
    private PlayerNotifier mNotifier;
    /**
     * Also the fallback folder for an ACTION_PLAY intent that carries no parent node extra.
     */
    private long mParentNodeId;
    /**
     * The most recent download; cancelIfDownloading cancels it only while mDownloading is set.
     */
    private DownloadTask mDownloadTask;
    private MyPlayer mPlayer;
    private MetaTags mMetaTags;
    /**
     * Node of the current track; stays set after stop so a later play of the same node can resume.
     */
    private long mCurrentNodeId;
    private boolean mShuffle = false;
    /**
     * Set while an encrypted node is being downloaded, so pause, stop and new plays cancel the
     * download instead of touching the player.
     */
    private boolean mDownloading = false;
    private boolean mStopped = false;
    /**
     * Guards previous and next so only one skip is in flight until a player is created or the
     * attempt ends.
     */
    private boolean mPreparing = false;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(LOG_TAG, "onCreate");
        // Assumes the application object is a PelladexApplication; it supplies the REST service,
        // user agent, auth token and API URLs used below.
        mApplication = (PelladexApplication) getApplication();
        mPelladexService = mApplication.getPelladexService();
        mPlaylist = new ArrayList<>();
        mNotifier = new PlayerNotifier(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.v(LOG_TAG, "onTaskRemoved");
        // Hides the notification before stopping, since the service ends when the user removes the
        // task.
        mNotifier.hideNotification();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The running download and the player are released with the service.
        cancelIfDownloading();
        finishPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Every handled action returns START_STICKY, so after a restart by the system the null-intent
     * branch below is taken.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings no intent, so there is nothing to play.
        if (intent == null) {
            return Service.START_STICKY;
        }
        String action = intent.getAction();
        if (action == null) {
            // An intent without an action is treated as a programming error and crashes the
            // service.
            throw new IllegalStateException("Action missing!");
        }
        long nodeId, folderId;
        boolean continuePlayback;
        Log.d(LOG_TAG, "onStartCommand action " + action);
        switch (action) {
            case ACTION_PLAY:
                // The folder defaults to the current mParentNodeId and the node to 0; a 0 node
                // reaches playNextNode, which treats it as a stop.
                folderId = intent.getLongExtra(EXTRA_PARENT_NODE_ID, mParentNodeId);
                nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
                continuePlayback = intent.getBooleanExtra(EXTRA_CONTINUE_PLAYBACK, false);
                // A repeated play of the node being downloaded must not start a second download,
                // so the request is dropped.
                if (isDownloading() && continuePlayback && nodeId == mCurrentNodeId) {
                    // do nothing no new playback
                    break;
                }
                play(folderId, nodeId, continuePlayback);
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_RESUME:
                resume();
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_PREVIOUS:
                previous(true);
                break;
            case ACTION_NEXT:
                next(true);
                break;
            // Metadata arrives as a start command, not a broadcast, and updates the tags of the
            // current track.
            case EVENT_META_DATA:
                handleMetaData(intent);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
        return Service.START_STICKY;
    }

    public void registerListener(AudioPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Clears the slot whatever listener is passed in.
     */
    public void unregisterListener(AudioPlayerListener listener) {
        mListener = null;
    }

    /**
     * Null until the first player has been created.
     */
    public PlayerControl getPlayerControl() {
        return mPlayer != null ? mPlayer.getPlayerControl() : null;
    }

    public void shufflePlayList(boolean shuffle) {
        mShuffle = shuffle;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlayerControl() != null
                && mPlayer.getPlayerControl().isPlaying();
    }

    public boolean isPaused() {
        // True when not playing at a position past zero.
        return mPlayer != null && mPlayer.getPlayerControl() != null
                && !mPlayer.getPlayerControl().isPlaying()
                && mPlayer.getPlayerControl().getCurrentPosition() > 0;
    }

    public long getCurrentNodeId() {
        return mCurrentNodeId;
    }

    /**
     * Queries the provider again on each call and replaces mPlaylist, so the returned list
     * reflects the current folder contents and order.
     */
    public ArrayList<PlayListItem> getPlaylist() {
        mPlaylist = createPlaylist(mParentNodeId);
        return mPlaylist;
    }

    public boolean isPlaylistShuffled() {
        return mShuffle;
    }

    /**
     * Falls back to the node's name from the provider; for a node id of zero or less getFileName
     * returns "".
     */
    public String getTitle() {
        return mMetaTags != null && mMetaTags.title != null && !mMetaTags.title.isEmpty() ? mMetaTags.title : getFileName(mCurrentNodeId);
    }

    /**
     * Null when no tags are known, "" when tags exist but neither artist nor album does; artist
     * "A" and album "B" give "A\nB".
     */
    public String getArtistAlbum() {
        String artistAlbum = null;
        if (mMetaTags != null) {
            if (mMetaTags.artist != null && mMetaTags.album != null)
                artistAlbum = mMetaTags.artist + '\n' + mMetaTags.album;
            else if (mMetaTags.artist != null)
                artistAlbum = mMetaTags.artist;
            else if (mMetaTags.album != null)
                artistAlbum = mMetaTags.album;
            else
                artistAlbum = "";
        }
        return artistAlbum;
    }

    /**
     * Decodes the picture bytes on every call; returns null when there is no picture or it cannot
     * be decoded.
     */
    public Bitmap getBitmap() {
        return mMetaTags != null && mMetaTags.picture != null ? decodeBitmap(mMetaTags.picture) : null;
    }

    public static Intent getLastEvent() {
        return sLastEvent;
    }

    /**
     * Example: paused on node 7 and asked to play node 7 with continuePlayback true, the request
     * is ignored and playback resumes; while node 7 is playing nothing happens at all.
     */
    private void play(long parentNodeId, long nodeId, boolean continuePlayback) {
        // check if play request must be ignored
        boolean ignore = (isPlaying() || isPaused()) && mCurrentNodeId == nodeId && continuePlayback;
        if (ignore) {
            if (!isPlaying()) {
                if (mCurrentNodeId == nodeId) resume();
            }
        } else {
            // cancel running download
            cancelIfDownloading();

            // State is set before the playlist is built, so later skips search this folder and
            // start from this node.
            mParentNodeId = parentNodeId;
            mCurrentNodeId = nodeId;
            mPlaylist = createPlaylist(parentNodeId);
            // Passing true makes the new player start as soon as it is ready.
            playNextNode(nodeId, true);
        }
    }

    /**
     * While a download runs, pause cancels it outright and records EVENT_STOP without broadcasting
     * it.
     */
    private void pause() {
        if (!mDownloading) {
            if (mPlayer != null) {
                mPlayer.getPlayerControl().pause();
                if (mListener != null) {
                    mListener.onUpdateController();
                }
            }
        } else {
            mNotifier.hideNotification();
            cancelIfDownloading();
            sLastEvent = new Intent(EVENT_STOP);
        }
    }

    /**
     * Does nothing without a player or while a download runs, because no player for the
     * downloading node exists yet.
     */
    private void resume() {
        Log.d(LOG_TAG, "resume");
        if (mPlayer != null && !mDownloading) {
            mPlayer.getPlayerControl().start();
            if (mListener != null) {
                mListener.onUpdateController();
            }
        }
    }

    private void stop() {
        Log.d(LOG_TAG, "stop: " + mDownloading);
        // In the non-downloading case the stop broadcast is not sent here. onStateChanged sends it
        // when the player next reports READY and mStopped is set. A stopped download leaves no
        // player to report it, so the next track starts as usual.
        if (mDownloading) {
            sLastEvent = new Intent(EVENT_STOP);
            cancelIfDownloading();
        } else if (mPlayer != null) {
            mStopped = true;
            mPlayer.getPlayerControl().pause();
            mPlayer.getPlayerControl().seekTo(0);
        }
    }

    /**
     * true selects the preceding playlist item in getNextNodeId.
     */
    private void previous(boolean startOver) {
        // mPreparing lets only one skip run at a time; further previous/next calls are ignored
        // until it is cleared. createNewPlayer, onTaskStarted, playNextNode and a refused download
        // token clear it.
        if (!mPreparing) {
            mPreparing = true;
            cancelIfDownloading();
            long nodeId = getNextNodeId(mCurrentNodeId, true);
            playNextNode(nodeId, startOver);
        }
    }

    /**
     * Same guard and flow as previous, but moves forward in the playlist.
     */
    private void next(boolean startOver) {
        if (!mPreparing) {
            mPreparing = true;
            cancelIfDownloading();
            long nodeId = getNextNodeId(mCurrentNodeId, false);
            playNextNode(nodeId, startOver);
        }
    }

    /**
     * Sources are tried in order: finished cached download, then a download for encrypted nodes,
     * then streaming by URL.
     */
    private void playNode(long nodeId, boolean startOver) {
        Log.d(LOG_TAG, "playNode " + nodeId);
        // cancel running download
        cancelIfDownloading();

        mCurrentNodeId = nodeId;
        // Clearing the tags makes getTitle fall back to the file name until createNewPlayer or a
        // metadata intent supplies new tags.
        mMetaTags = null;
        if (checkIsNodeInCache(nodeId)) {
            // The cache and URL paths clear mDownloading here; the download path sets it itself in
            // its onPreExecute.
            mDownloading = false;
            playNodeFromCache(nodeId, startOver);
        } else if (checkIsNodeEncrypted(nodeId)) {
            playNodeFromDownload(nodeId, startOver);
        } else {
            mDownloading = false;
            playNodeFromUrl(nodeId, startOver);
        }
    }

    /**
     * A positive id plays that node; 0, as sent by ACTION_PLAY without a node extra, stops; -1,
     * returned by getNextNodeId for an empty playlist, releases the player.
     */
    private void playNextNode(long nodeId, boolean startOver) {
        Log.d(LOG_TAG, "Play next " + nodeId);
        if (nodeId > 0) {
            // The old player is paused, rewound and released before a new source is chosen.
            finishPlayer();
            playNode(nodeId, startOver);
        } else if (nodeId == 0) {
            stop();
            // Clears the skip guard because no player will be created on this path.
            mPreparing = false;
        } else {
            finishPlayer();
            mPreparing = false;
        }
    }

    /**
     * Cached files live under the app's files directory as downloads/<nodeId>, for example node 42
     * in downloads/42.
     */
    private void playNodeFromCache(long nodeId, boolean startOver) {
        File downloadFolder = new File(getFilesDir().getAbsolutePath() + "/downloads");
        File file = new File(downloadFolder, Long.toString(nodeId));
        String uri = file.getAbsolutePath();
        Log.d(LOG_TAG, String.format("Playing node '%d' from cache. (%s)", nodeId, uri));
        ExtractorRendererBuilder rendererBuilder = new ExtractorRendererBuilder(
                this, mApplication.getUserAgent(), Uri.parse(uri), null, -1,
                PelladexConstants.FileType.AUDIO);

        // The cache path builds the player synchronously on the calling thread.
        createNewPlayer(rendererBuilder, nodeId, startOver);
    }

    /**
     * The token request is network I/O, so it runs in doInBackground; onPostExecute builds the
     * player on the main thread.
     */
    private void playNodeFromUrl(final long nodeId, final boolean startOver) {
        new AsyncTask<Long, Void, String>() {

            // Copied from the execute argument so the log below shows the requested node.
            private long mNodeId;

            @Override
            protected String doInBackground(Long... params) {
                mNodeId = params[0];
                return getDownloadToken(mNodeId);
            }

            @Override
            protected void onPostExecute(final String token) {
                // A null token ends the attempt silently, and a later skip may run. An empty token
                // means the server could not be reached, so playback skips ahead without
                // auto-starting the next item.
                if (token == null) {
                    mPreparing = false;
                } else {
                    if (token.equals("")) {
                        next(false);
                    } else {
                        // The stream URL is the API's downloads endpoint addressed by the one-time
                        // token, not by the node id.
                        String uri = mApplication.buildApiUrl("downloads", token);
                        Log.d(LOG_TAG, String.format("Playing node '%d' from URL. (%s)", mNodeId, uri));
                        ExtractorRendererBuilder rendererBuilder = new ExtractorRendererBuilder(
                                PlayerService.this, mApplication.getUserAgent(), Uri.parse(uri),
                                null, mNodeId, PelladexConstants.FileType.AUDIO);

                        createNewPlayer(rendererBuilder, nodeId, startOver);
                    }
                }
            }
        }.execute(nodeId);
    }

    /**
     * Downloads the node through DownloadTask on a background thread, reports progress to the
     * listener, and plays the file from the cache once the task succeeds.
     */
    private void playNodeFromDownload(final long nodeId, final boolean startOver) {
        new AsyncTask<Long, Long, PelladexResponseCode>() {

            private DownloadTask mTask;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Set on the main thread before the background work starts, so a pause or stop
                // issued meanwhile already cancels this download.
                mDownloading = true;
                String fileName = getFileName(nodeId);
                // The download broadcast also updates sLastEvent, so a screen attaching later sees
                // that a download is running.
                sendDownloadBroadcast(fileName);
                mNotifier.showDownloadNotification(fileName);
                DownloadTask.Callback callback = new DownloadTask.Callback() {

                    @Override
                    public void onTaskCreated(long downloadId) {
                        mDownloading = true;
                        Log.d(LOG_TAG, "onTaskCreated " + downloadId);
                        if (mListener != null) {
                            String title = getFileName(downloadId);
                            // The listener gets the node's file name with empty artist text and no
                            // picture until tags are available.
                            mListener.onMediaChanged(title, "", null);
                            mListener.onDownloadProgress(0);
                        }
                    }

                    @Override
                    public void onTaskStarted(long downloadId, long filesize) {
                        Log.d(LOG_TAG, "onTaskStarted");
                        publishProgress(0L, filesize);
                        // The skip guard is released only once the download has actually begun.
                        mPreparing = false;
                    }

                    @Override
                    public void onTaskRunning(long downloadId, long bytesTransferred, long filesize) {
                        publishProgress(bytesTransferred, filesize);
                    }

                    @Override
                    public void onTaskFinished(long downloadId, long filesize) {
                        publishProgress(filesize, filesize);
                    }

                    @Override
                    public void onTaskCanceled(long downloadId) {
                        Log.d(LOG_TAG, "onTaskCanceled");
                    }

                    @Override
                    public void onTaskFailed(long downloadId, PelladexResponseCode errorCode) {
                        Log.d(LOG_TAG, "onTaskFailed " + errorCode.name());
                        // Only records the stop state; the error itself is reported from
                        // onPostExecute with the task's result code.
                        sLastEvent = new Intent(EVENT_STOP);
                    }
                };
                // Created here on the main thread, so a pause or skip right after the start
                // cancels this download and not an older one.
                mTask = mDownloadTask = new DownloadTask(mApplication, callback, nodeId);
            }

            // Percentage from bytes read and total, computed in long before the cast; 250 of 1000
            // bytes gives (100 * 250) / 1000 = 25.
            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                long bytesRead = values[0];
                long bytesTotal = values[1];
                int progress = (int) ((100 * bytesRead) / bytesTotal);

                if (mListener != null) {
                    mListener.onDownloadProgress(progress);
                }
            }

            @Override
            protected PelladexResponseCode doInBackground(Long... params) {
                // Runs the whole download on this worker thread and returns its result code.
                return mTask.runWithResult();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                Log.e(LOG_TAG, "playFromDownload onCancelled");
                mDownloading = false;
            }

            @Override
            protected void onPostExecute(PelladexResponseCode responseCode) {
                // On success the downloaded file is played through the same path as a node that
                // was already cached.
                if (responseCode.isSuccess()) {
                    Log.d(LOG_TAG, "onPostExecute: " + responseCode.name());
                    mDownloading = false;
                    playNodeFromCache(nodeId, startOver);
                } else if (responseCode != PelladexResponseCode.CANCELLATION) {
                    // A canceled download is no failure: pause, stop or a skip canceled it.
                    mDownloading = false;
                    if (mListener != null) {
                        mListener.onError(responseCode);
                    }
                    sendErrorBroadcast(nodeId, responseCode);
                }
            }
        }.execute(nodeId);
    }

    /**
     * startOver sets play-when-ready: false prepares the track paused, as after a network failure
     * that skipped with next(false).
     */
    private void createNewPlayer(ExtractorRendererBuilder rendererBuilder, long nodeId, boolean startOver) {
        Log.d(LOG_TAG, "create new player " + nodeId);
        mPlayer = new MyPlayer(rendererBuilder);
        mPlayer.setPlayWhenReady(startOver);
        // The listener is added before prepare so the state changes during preparation reach
        // onStateChanged.
        mPlayer.addListener(this);
        mPlayer.prepare();

        // update meta data
        CacheWriter cacheWriter = new CacheWriter(PlayerService.this);
        // Tags come from CacheWriter for this node; the listener then gets the title, artist and
        // album text and the decoded picture together.
        mMetaTags = cacheWriter.fetchTags(nodeId);
        Bitmap bitmap = null;
        if (mMetaTags != null && mMetaTags.picture != null) bitmap = decodeBitmap(mMetaTags.picture);
        if (mListener != null) {
            mListener.onMediaChanged(getTitle(), getArtistAlbum(), bitmap);
        }
        // Clearing the guard last lets the next skip run only after the new player exists.
        mPreparing = false;
    }

    /**
     * Pauses and rewinds before release; mPlayer keeps pointing at the released player until
     * createNewPlayer replaces it.
     */
    private void finishPlayer() {
        // finish player
        if (mPlayer != null) {
            mPlayer.getPlayerControl().pause();
            mPlayer.getPlayerControl().seekTo(0);
            mPlayer.release();
        }
    }

    /**
     * Turns player state changes into auto-advance on end and into start, pause or stop broadcasts
     * and notifications when ready.
     */
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        String title;
        Intent intent;

        switch (playbackState) {

            case ExoPlayer.STATE_ENDED:
                Log.d(LOG_TAG, "Player state changed: Ended.");
                // Auto-advance goes through the mPreparing guard, so it is skipped while another
                // skip is still preparing.
                next(true);
                break;
            case ExoPlayer.STATE_IDLE:
                Log.d(LOG_TAG, "Player state changed: Idle.");
                break;
            case ExoPlayer.STATE_BUFFERING:
                Log.d(LOG_TAG, "Player state changed: Buffering.");
                break;
            case ExoPlayer.STATE_PREPARING:
                Log.d(LOG_TAG, "Player state changed: Preparing.");
                break;
            case ExoPlayer.STATE_READY:
                Log.d(LOG_TAG, "Player state changed: Ready.");
                // A pending stop from stop() is reported on the next ready state instead of a
                // pause.
                if (mStopped) {
                    mNotifier.hideNotification();
                    intent = new Intent(EVENT_STOP);
                    sendBroadcast(intent);
                    sLastEvent = intent;
                    mStopped = false;
                } else {
                    title = getTitle();
                    // Playing sends EVENT_START; paused past the start sends EVENT_PAUSE; not
                    // playing at position 0, as right after a paused prepare, sends nothing.
                    if (mPlayer.getPlayerControl().isPlaying()) {
                        mNotifier.showNotification(true, title);
                        intent = new Intent(EVENT_START);
                        intent.putExtra(EXTRA_TITLE, title);
                        sendBroadcast(intent);
                        sLastEvent = intent;
                    } else if (mPlayer.getCurrentPosition() > 0) {
                        mNotifier.showNotification(false, title);
                        intent = new Intent(EVENT_PAUSE);
                        intent.putExtra(EXTRA_TITLE, title);
                        sendBroadcast(intent);
                        sLastEvent = intent;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps the exception to a response code for the listener only, with no broadcast; anything
     * unmatched stays MEDIA_PLAYBACK_ERROR.
     */
    @Override
    public void onError(Exception e) {
        Log.e(LOG_TAG, "onError");
        PelladexResponseCode responseCode = PelladexResponseCode.MEDIA_PLAYBACK_ERROR;
        if (e instanceof UnsupportedDrmException) {
            responseCode = PelladexResponseCode.MEDIA_UNSUPPORTED_DRM;
        } else if (e instanceof ExoPlaybackException) {
            if (e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
                MediaCodecTrackRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecTrackRenderer.DecoderInitializationException) e.getCause();
                // Without a decoder name the failure is split by cause into query failure, missing
                // secure decoder or missing decoder; a named decoder means instantiation failed.
                if (decoderInitializationException.decoderName == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        responseCode = PelladexResponseCode.MEDIA_DECODER_QUERY_FAILED;
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        responseCode = PelladexResponseCode.MEDIA_NO_SECURE_DECODER;
                    } else {
                        responseCode = PelladexResponseCode.MEDIA_NO_DECODER;
                    }
                } else {
                    responseCode = PelladexResponseCode.MEDIA_DECODER_INSTANTIATING_FAILURE;
                }
            } else if (e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException ire =
                        (HttpDataSource.InvalidResponseCodeException) e.getCause();
                int errorCode = ire.responseCode;
                // Only HTTP 404 gets its own code, MEDIA_FILE_DELETED; any other HTTP status keeps
                // the generic playback error.
                if (errorCode == HttpStatus.NOT_FOUND.value()) {
                    responseCode = PelladexResponseCode.MEDIA_FILE_DELETED;
                }
            } else if (e.getCause() instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
                responseCode = PelladexResponseCode.MEDIA_NOT_SUPPORTED;
            }
        }
        if (mListener != null) {
            mListener.onError(responseCode);
        }
    }

    /**
     * Audio only, so video size changes need no handling.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
    }

    /**
     * Queries the folder's file children sorted by name and keeps those whose extension maps to
     * AUDIO; columns 0, 2 and 3 of PROJECTION_BASIC are read as id, name and extension.
     */
    private ArrayList<PlayListItem> createPlaylist(long parentNodeId) {
        Cursor cursor = getContentResolver().query(Nodes.CONTENT_URI, Nodes.PROJECTION_BASIC,
                "parent_id = ? AND type = ?", new String[]{Long.toString(parentNodeId),
                "file"}, "name ASC");
        ArrayList<PlayListItem> items = new ArrayList<PlayListItem>();
        while (cursor != null && cursor.moveToNext()) {
            long id = cursor.getLong(0);
            String name = cursor.getString(2);
            String extension = cursor.getString(3);
            PelladexConstants.FileType type = FileUtils.getFileTypeFromExtension(extension);
            if (type == PelladexConstants.FileType.AUDIO) {
                items.add(new PlayListItem(id, name));
            }
        }
        // A null cursor yields an empty playlist rather than an error.
        if (cursor != null) cursor.close();
        return items;
    }

    /**
     * Example with playlist [3, 5, 8] and current node 8 going forward: there is no next item, so
     * it wraps to 3; if node 3 no longer exists it is removed and the loop retries on [5, 8],
     * giving 5.
     */
    private long getNextNodeId(long currentNodeId, boolean reverse) {
        Log.d(LOG_TAG, "getNextNodeId " + mPlaylist.size());
        PlayListItem nextItem = null;
        while (nextItem == null && !mPlaylist.isEmpty()) {
            // If the current node is not in the playlist, both finders return null, so the wrap
            // rule picks the first item going forward or the last going back.
            PlayListItem currentItem = findCurrentPlaylistItem(currentNodeId);

            // Is shuffle mode on?
            if (mShuffle) {
                nextItem = findRandomPlaylistItem(currentItem);
            } else {
                nextItem = findNextPlaylistItem(currentItem, reverse);
            }

            if (nextItem == null) {
                // End of playlist reached, start over.
                if (!reverse) nextItem = mPlaylist.get(0);
                else nextItem = mPlaylist.get(mPlaylist.size() - 1);
            }

            // check if item has been deleted from local data base
            if (nextItem != null && !checkExistsNode(mParentNodeId, nextItem.getNodeId())) {
                mPlaylist.remove(nextItem);
                Log.d(LOG_TAG, "remove item");
                nextItem = null;
            }
        }
        // The loop ends only with an item found or an emptied playlist, so -1 signals that no
        // playable item is left.
        return mPlaylist.isEmpty() ? -1 : (nextItem == null ? 0 : nextItem.getNodeId());
    }

    private PlayListItem findCurrentPlaylistItem(long currentNodeId) {
        PlayListItem currentItem = null;
        for (PlayListItem item : mPlaylist) {
            if (item.getNodeId() == currentNodeId) {
                currentItem = item;
                break;
            }
        }
        return currentItem;
    }

    /**
     * With a single item that item is returned again; with two or more the loop redraws until the
     * index differs from the current one.
     */
    private PlayListItem findRandomPlaylistItem(PlayListItem currentItem) {
        PlayListItem nextItem = null;
        if (currentItem != null) {
            if (mPlaylist.size() == 1) {
                nextItem = mPlaylist.get(0);
            } else {
                int oldIndex = mPlaylist.indexOf(currentItem);
                // Pick a random item other than the current one.
                int newIndex;
                do {
                    newIndex = new Random().nextInt(mPlaylist.size());
                } while (newIndex == oldIndex);

                nextItem = mPlaylist.get(newIndex);
            }
        }
        return nextItem;
    }

    /**
     * Returns null at either end of the list, leaving getNextNodeId to wrap around; reverse from
     * index 0 wraps to the last item.
     */
    private PlayListItem findNextPlaylistItem(PlayListItem currentItem, boolean reverse) {
        PlayListItem nextItem = null;
        if (currentItem != null) {
            int oldIndex = mPlaylist.indexOf(currentItem);
            if (reverse) {
                if (oldIndex > 0 && oldIndex < mPlaylist.size()) {
                    nextItem = mPlaylist.get(oldIndex - 1);
                }
            } else {
                if (oldIndex >= 0 && oldIndex < mPlaylist.size() - 1) {
                    nextItem = mPlaylist.get(oldIndex + 1);
                }
            }
        }
        return nextItem;
    }

    /**
     * True when the provider still has a node with this id under the given parent; a null cursor
     * counts as missing.
     */
    private boolean checkExistsNode(long parentNodeId, long nodeId) {
        Cursor cursor = getContentResolver().query(Nodes.CONTENT_URI, Nodes.PROJECTION_BASIC,
                "parent_id = ? AND _id = ?", new String[]{
                        Long.toString(parentNodeId), Long.toString(nodeId)}, null);
        boolean exists = false;
        if (cursor != null && cursor.moveToNext()) {
            exists = true;
        }
        if (cursor != null) cursor.close();
        return exists;
    }

    /**
     * Reads the download status from column 2; a missing row leaves status 0, and only FINISHED
     * counts as cached, while any unknown status is logged as invalid and returns false.
     */
    private boolean checkIsNodeInCache(long nodeId) {
        Cursor cursor = getContentResolver().query(Downloads.buildUri(nodeId),
                Downloads.PROJECTION_ALL, null, null, null);
        int status = 0;
        if (cursor != null && cursor.moveToNext())
            status = cursor.getInt(2);
        if (cursor != null) cursor.close();

        switch (status) {
            case PelladexConstants.DownloadStatus.FINISHED:
                Log.d(LOG_TAG, String.format("Node '%d' found in download cache.", nodeId));
                return true;
            case PelladexConstants.DownloadStatus.NONE:
            case PelladexConstants.DownloadStatus.CREATED:
            case PelladexConstants.DownloadStatus.STARTED:
            case PelladexConstants.DownloadStatus.RUNNING:
                Log.d(LOG_TAG, String.format("Node '%d' not in download cache.", nodeId));
                return false;

            default:
                Log.d(LOG_TAG, String.format("Download cache for node '%d' is invalid.", nodeId));
                return false;
        }
    }

    /**
     * A node counts as encrypted when column 9 of its basic projection is greater than zero; a
     * missing row counts as not encrypted.
     */
    private boolean checkIsNodeEncrypted(long nodeId) {
        Cursor cursor = mApplication.getContentResolver().query(Nodes.buildUri(nodeId),
                Nodes.PROJECTION_BASIC, null, null, null);
        boolean isEncrypted = false;
        if (cursor != null && cursor.moveToNext()) {
            isEncrypted = cursor.getInt(9) > 0;
        }
        if (cursor != null) cursor.close();
        return isEncrypted;
    }

    /**
     * Relies on mDownloadTask having been set by playNodeFromDownload whenever mDownloading is
     * true.
     */
    private void cancelIfDownloading() {
        if (mDownloading) {
            mDownloadTask.cancelTask();
            if (mListener != null) {
                mListener.onDownloadCanceled();
            }
        }
    }

    /**
     * Returns "" for node ids of zero or less and null when the provider has no row for the node.
     */
    private String getFileName(long nodeId) {
        String filename = null;
        if (nodeId > 0) {
            Cursor cursor = getContentResolver().query(Nodes.buildUri(nodeId),
                    new String[]{"name"}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                filename = cursor.getString(0);
            }
            if (cursor != null) cursor.close();
        } else {
            filename = "";
        }

        return filename;
    }

    /**
     * Runs on the background thread. It returns the token on success, null when the server refuses
     * (with an error broadcast) or the call is interrupted (without one), and "" on an I/O failure
     * after broadcasting NETWORK_COMMUNICATION_ERROR.
     */
    private String getDownloadToken(long fileId) {
        String downloadToken = null;

        String authToken = mApplication.getAuthToken();
        Call<DownloadToken> call = mPelladexService.getDownloadToken(authToken, fileId);
        try {
            Response<DownloadToken> response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            if (!response.isSuccessful()) {
                PelladexResponseCode responseCode = PelladexErrorParser.parseDownloadError(
                        response);
                Log.e(LOG_TAG, String.format(
                        "Creation of download token for file '%d' failed with '%d'!", fileId,
                        responseCode.getNumber()));
                sendErrorBroadcast(fileId, responseCode);
            } else {
                downloadToken = response.body().token;
            }
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, String.format(
                    "Creation of download token for file '%d' was canceled!", fileId));
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format(
                    "Server communication failed at creation of download token for file '%d'!",
                    fileId));
            sendErrorBroadcast(fileId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            downloadToken = "";
        }

        return downloadToken;
    }

    /**
     * Replaces the tags wholesale, so any extra missing from the intent becomes null, and reports
     * them through onReceivedInfo rather than onMediaChanged.
     */
    private void handleMetaData(Intent intent) {
        MetaTags metaTags = new MetaTags();
        metaTags.title = intent.getStringExtra(EXTRA_TITLE);
        metaTags.artist = intent.getStringExtra(EXTRA_ARTIST);
        metaTags.album = intent.getStringExtra(EXTRA_ALBUM);
        metaTags.picture = intent.getByteArrayExtra(EXTRA_PICTURE);

        mMetaTags = metaTags;
        Bitmap bm = decodeBitmap(metaTags.picture);
        Log.d(LOG_TAG, "handle meta data " + metaTags.title);
        if (mListener != null) {
            mListener.onReceivedInfo(getTitle(), getArtistAlbum(), bm);
        }
    }

    /**
     * BitmapFactory returns null for bytes it cannot decode; that case is only logged.
     */
    private Bitmap decodeBitmap(byte[] data) {
        Bitmap bm = null;
        if (data != null) {
            bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bm == null) {
                Log.e(LOG_TAG, "Bitmap is null");
            }
        }
        return bm;
    }

    /**
     * Failure broadcasts carry the node id and the numeric response code but leave sLastEvent
     * unchanged.
     */
    private void sendErrorBroadcast(long nodeId, PelladexResponseCode errorCode) {
        Intent i = new Intent(PlayerService.EVENT_FAILED);
        i.putExtra(PlayerService.EXTRA_NODE_ID, nodeId);
        i.putExtra(PlayerService.EXTRA_ERROR_CODE, errorCode.getNumber());
        sendBroadcast(i);
    }

    private void sendDownloadBroadcast(String title) {
        Log.d(LOG_TAG, "send download broadcast");
        Intent intent = new Intent(PlayerService.EVENT_DOWNLOADING);
        intent.putExtra(EXTRA_TITLE, title);
        sendBroadcast(intent);
        sLastEvent = intent;
    }

    /**
     * Hands clients that bind in the same process the service instance itself, for listener
     * registration and queries.
     */
    public class PlayerBinder extends Binder {

        public PlayerService getService() {
            return PlayerService.this;
        }
    }

}
