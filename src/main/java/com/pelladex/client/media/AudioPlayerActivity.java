/*
 * Shows and steers audio playback that runs in PlayerService. Commands go to the service as start
 * intents (play, pause, resume, previous, next). While visible, the activity also binds to the
 * service to read its state and registers itself as its AudioPlayerListener. Changes arrive two
 * ways: listener callbacks carry media, tags, download progress and errors, and broadcasts carry
 * start, pause, stop and failure. Every callback moves to the UI thread and reads the service only
 * while mService is set, which is from onServiceConnected until onStop.
 */
package com.pelladex.client.media;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelladex.client.R;
import com.pelladex.client.activity.applock.AppLockSecuredActivity;
import com.pelladex.rest.PelladexResponseCode;

import java.util.ArrayList;

/**
 * Plays the tapped audio file of a folder through PlayerService and shows title, artist, cover,
 * the controls and the folder's playlist. Without extras it shows what the service plays.
 */
public class AudioPlayerActivity extends AppLockSecuredActivity implements AudioPlayerListener {

    /**
     * Set only while bound. It is null before the connection arrives, after onStop and after a
     * disconnect, and every use checks it first.
     */
    private PlayerService mService;
    /**
     * Copy of the service's playlist, taken in onMediaChanged. Its order matches the rows of the
     * list view, so a row position indexes it directly.
     */
    private ArrayList<PlayListItem> mPlaylist = new ArrayList<>();

    private ImageView mCoverView;
    private TextView mTitleView;
    private TextView mArtistAlbumView;
    private TextView mErrorView;
    private ProgressBar mDownloadProgress;
    private Button mPlayButton;
    private Button mShuffleButton;
    private ListView mPlaylistView;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((PlayerService.PlayerBinder) binder).getService();
            // After registering, the activity replays the current title, tags and cover through
            // onMediaChanged, so the screen fills at once even when the activity was opened
            // without extras.
            mService.registerListener(AudioPlayerActivity.this);
            onMediaChanged(mService.getTitle(), mService.getArtistAlbum(), mService.getBitmap());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service is gone, so there is no listener to unregister. Pending UI runnables see
            // null and return.
            mService = null;
        }
    };

    /**
     * The service reports playing, pausing and stopping only as broadcasts.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing error code reads as 0 and is still mapped through PelladexResponseCode.
            // Any other action only refreshes the controls.
            if (PlayerService.EVENT_FAILED.equals(intent.getAction())) {
                onError(PelladexResponseCode.getErrorCode(
                        intent.getIntExtra(PlayerService.EXTRA_ERROR_CODE, 0)));
            } else {
                onUpdateController();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.activity_title_audio_player);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCoverView = (ImageView) findViewById(R.id.image_cover);
        mTitleView = (TextView) findViewById(R.id.text_title);
        mArtistAlbumView = (TextView) findViewById(R.id.text_artist_album);
        mErrorView = (TextView) findViewById(R.id.text_player_error);
        mDownloadProgress = (ProgressBar) findViewById(R.id.progress_download);
        mPlayButton = (Button) findViewById(R.id.button_play);
        mShuffleButton = (Button) findViewById(R.id.button_shuffle);
        mPlaylistView = (ListView) findViewById(R.id.list_playlist);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While unbound, isPlaying cannot be asked, so the button sends resume.
                sendAction(mService != null && mService.isPlaying() ?
                        PlayerService.ACTION_PAUSE : PlayerService.ACTION_RESUME);
            }
        });
        // Previous and next, like play and pause, reach the service as start intents, so they work
        // whether or not the activity is bound.
        findViewById(R.id.button_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction(PlayerService.ACTION_PREVIOUS);
            }
        });
        findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction(PlayerService.ACTION_NEXT);
            }
        });
        mShuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shuffle needs the binder, so taps before binding do nothing. The button state is
                // read back from the service rather than set from the toggled value.
                if (mService != null) {
                    mService.shufflePlayList(!mService.isPlaylistShuffled());
                    mShuffleButton.setActivated(mService.isPlaylistShuffled());
                }
            }
        });
        mPlaylistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The service keeps its folder when the intent names none.
                Intent intent = new Intent(AudioPlayerActivity.this, PlayerService.class);
                intent.setAction(PlayerService.ACTION_PLAY);
                intent.putExtra(PlayerService.EXTRA_NODE_ID, mPlaylist.get(position).getNodeId());
                intent.putExtra(PlayerService.EXTRA_CONTINUE_PLAYBACK, true);
                startService(intent);
            }
        });

        // Play the tapped file; the same file still playing goes on.
        Intent extras = getIntent();
        // This runs only on a fresh start: a recreated activity, such as after rotation, has a
        // saved state and must not send play again. A missing parent_id reads as 0.
        if (savedInstanceState == null && extras.hasExtra("node_id")) {
            Intent intent = new Intent(this, PlayerService.class);
            intent.setAction(PlayerService.ACTION_PLAY);
            intent.putExtra(PlayerService.EXTRA_PARENT_NODE_ID, extras.getLongExtra("parent_id", 0));
            intent.putExtra(PlayerService.EXTRA_NODE_ID, extras.getLongExtra("node_id", 0));
            intent.putExtra(PlayerService.EXTRA_CONTINUE_PLAYBACK, true);
            startService(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered here and removed in onStop, so each start pairs with exactly
        // one stop.
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayerService.EVENT_START);
        filter.addAction(PlayerService.EVENT_PAUSE);
        filter.addAction(PlayerService.EVENT_STOP);
        filter.addAction(PlayerService.EVENT_FAILED);
        registerReceiver(mReceiver, filter);
        // BIND_AUTO_CREATE creates the service when none runs, so binding succeeds even with
        // nothing playing.
        bindService(new Intent(this, PlayerService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mReceiver);
        // The listener is removed before unbinding, so the service no longer calls into a stopped
        // activity. Clearing mService makes queued UI runnables return early.
        if (mService != null) {
            mService.unregisterListener(this);
            mService = null;
        }
        unbindService(mConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity and returns to whatever opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each action travels as a start intent handled in the service's onStartCommand, the same path
     * the notification buttons take.
     */
    private void sendAction(String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        startService(intent);
    }

    // The service calls these from its download thread too, so they all run on the UI thread.

    @Override
    public void onUpdateController() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mService == null) return;
                boolean isPlaying = mService.isPlaying();
                mPlayButton.setText(isPlaying ? R.string.player_pause : R.string.player_play);
                mShuffleButton.setActivated(mService.isPlaylistShuffled());
                mDownloadProgress.setVisibility(mService.isDownloading() ? View.VISIBLE : View.GONE);
                int position = -1;
                // The loop scans the whole list and keeps the last match. If the current node is
                // absent, position stays -1 and all rows are unchecked. Example: with ids 7, 9 and
                // 12 and node 9 playing, row 1 is checked.
                for (int i = 0; i < mPlaylist.size(); i++) {
                    if (mPlaylist.get(i).getNodeId() == mService.getCurrentNodeId()) position = i;
                }
                if (position >= 0) {
                    mPlaylistView.setItemChecked(position, true);
                } else {
                    mPlaylistView.clearChoices();
                }
            }
        });
    }

    @Override
    public void onDownloadProgress(final int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any progress report shows the bar, even one that arrives before binding.
                // onUpdateController, onError and onDownloadCanceled hide it again.
                mDownloadProgress.setVisibility(View.VISIBLE);
                mDownloadProgress.setProgress(percent);
            }
        });
    }

    @Override
    public void onMediaChanged(final String title, final String artistAlbum, final Bitmap cover) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without the binder there is no playlist to read, so the whole update waits for
                // the replay done in onServiceConnected.
                if (mService == null) return;
                mErrorView.setVisibility(View.GONE);
                showInfo(title, artistAlbum, cover);
                // The list and its adapter are rebuilt on each media change, so a new folder
                // replaces the old rows.
                mPlaylist = mService.getPlaylist();
                ArrayList<String> names = new ArrayList<>();
                for (PlayListItem item : mPlaylist) {
                    names.add(item.getName());
                }
                mPlaylistView.setAdapter(new ArrayAdapter<>(AudioPlayerActivity.this,
                        android.R.layout.simple_list_item_activated_1, names));
                // This already runs on the UI thread, so runOnUiThread in onUpdateController runs
                // its code at once and the new rows get their highlight immediately.
                onUpdateController();
            }
        });
    }

    @Override
    public void onError(final PelladexResponseCode errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failure ends any download display. The message comes from the error code's own
                // string resource.
                mDownloadProgress.setVisibility(View.GONE);
                mErrorView.setText(errorCode.getTextResId());
                mErrorView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDownloadCanceled() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadProgress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onReceivedInfo(final String title, final String artistAlbum, final Bitmap cover) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the tags change here; the playlist and controls stay as they are, and no
                // binding is needed.
                showInfo(title, artistAlbum, cover);
            }
        });
    }

    private void showInfo(String title, String artistAlbum, Bitmap cover) {
        mTitleView.setText(title);
        mArtistAlbumView.setText(artistAlbum);
        // A null cover resets the image to the placeholder, so the previous track's cover does not
        // linger.
        if (cover != null) {
            mCoverView.setImageBitmap(cover);
        } else {
            mCoverView.setImageResource(R.drawable.media_cover_placeholder);
        }
    }
}
