/*
 * Hosts a search over the nodes below one node, whose id arrives in the EXTRA_SEARCH_NODE_ID extra
 * and is handed to a SearchFragment. The activity keeps the sort method and file filter in step
 * across four places: the options menu, the filter status bar, the fragment and the application
 * globals. It asks background services to sync nodes, download files and cancel downloads, and
 * while resumed it listens for download and upload broadcasts. It tracks one download at a time by
 * node id, shows a progress dialog for it, and opens the finished file with a viewer chosen by
 * MIME type.
 */
package com.pelladex.client.activity.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.PelladexGlobals;
import com.pelladex.client.R;
import com.pelladex.client.activity.applock.AppLockSecuredActivity;
import com.pelladex.client.activity.directory.NodeAdapter;
import com.pelladex.client.activity.gallery.ImageViewerActivity;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.data.FilesProviderContract;
import com.pelladex.client.media.AudioPlayerActivity;
import com.pelladex.client.media.PlayerService;
import com.pelladex.client.media.VideoPlayerActivity;
import com.pelladex.client.service.download.DownloadService;
import com.pelladex.client.service.node.NodeSyncService;
import com.pelladex.client.view.DownloadDialogFragment;
import com.pelladex.client.view.ErrorDialogFragment;
import com.pelladex.client.view.NodeDetailsDialogFragment;
import com.pelladex.rest.PelladexResponseCode;

/**
 * This activity allows to search the nodes below a given node.
 * Search results can be sorted and filtered.
 * It provides directly features such as downloading and viewing of files.
 */
public class SearchActivity extends AppLockSecuredActivity
                            implements DownloadDialogFragment.DownloadDialogListener,
                                       ErrorDialogFragment.ErrorDialogListener {

    // Logging
    private static final String LOG_TAG = SearchActivity.class.getSimpleName();

    /** Mandatory argument(s) for starting this activity */
    public static final String EXTRA_SEARCH_NODE_ID = "node_id";

    /** Internal fragment tag(s) */
    private static final String FRAGMENT_TAG_SEARCH = "search_fragment";
    /**
     * These tags let the fragment manager find the search fragment and the download dialog again
     * after the activity is recreated, through findFragmentByTag in onStart and
     * onRestoreInstanceState.
     */
    private static final String FRAGMENT_TAG_DOWNLOAD = "download_fragment";
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";
    private static final String FRAGMENT_TAG_NODE_DETAILS = "node_details_fragment";

    /** The state values(s), that are stored internally. */
    private static final String STATE_DL_NODE_ID = "dl_node_id";

    /** The layout variable(s). */
    private CoordinatorLayout mCoordinatorLayout;
    /**
     * This container stops its refresh spinner one second after a swipe, whether or not the sync
     * has finished.
     */
    private SwipeRefreshLayout mRefreshContainer;
    /**
     * The filter bar is shown only while the filter is something other than NONE;
     * updateFileFilterText switches it.
     */
    private View mFilterContainer;
    private Toolbar mToolbar;
    private TextView mFilterTextView;

    /**
     * Stays null until onStart looks the fragment up by tag, so callbacks that may run earlier
     * check it for null first.
     */
    private SearchFragment mSearchFragment;
    /**
     * Set when a file is clicked, or recovered from the fragment manager after recreation; it can
     * still be null when a broadcast arrives, so every use checks it first.
     */
    private DownloadDialogFragment mDownloadDialogFragment;

    /** The application. */
    private PelladexApplication mApplication;

    /** The state variable(s). */
    private PelladexConstants.SortMethod mSortMethod;
    /**
     * Starts from the shared globals in onCreate; later it changes only through
     * handleFilterItemSelected, from the menu or the filter bar image.
     */
    private PelladexConstants.FileFilter mFileFilter;

    /**
     * Registered only between onResume and onPause, so events sent while paused never reach it;
     * updateDownloadDialog makes up for those missed events on resume.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Download actions and upload actions go to separate handlers; any other action is
            // ignored.
            switch (intent.getAction()) {
                case "de.ima.sharev4.event.DOWNLOAD_STARTED":
                case "de.ima.sharev4.event.DOWNLOAD_PROGRESS":
                case "de.ima.sharev4.event.DOWNLOAD_FINISHED":
                case "de.ima.sharev4.event.DOWNLOAD_CANCELED":
                case "de.ima.sharev4.event.DOWNLOAD_FAILED":
                    handleDownloadEvents(intent);
                    break;

                case "de.ima.sharev4.event.UPLOAD_FINISHED":
                case "de.ima.sharev4.event.UPLOAD_FAILED":
                    handleUploadEvents(intent);
                    break;
            }
        }

        private void handleDownloadEvents(Intent intent) {
            // Missing extras default to 0, so a progress event without totals reports 0 of 0
            // bytes.
            long bytesRead = intent.getLongExtra("BYTES_READ", 0);
            long bytesTotal = intent.getLongExtra("BYTES_TOTAL", 0);
            // The error code is rebuilt from its int form and drives the FAILED branch below.
            PelladexResponseCode code = PelladexResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));

            switch (intent.getAction()) {
                case "de.ima.sharev4.event.DOWNLOAD_STARTED":
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.updateStart(bytesTotal);
                    }
                    break;
                case "de.ima.sharev4.event.DOWNLOAD_PROGRESS":
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.updateProgress(bytesRead, bytesTotal);
                    }
                    break;
                case "de.ima.sharev4.event.DOWNLOAD_FINISHED":
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    // The file is opened with the tracked id before that id is cleared, because
                    // clearing it first would pass 0 to openFile.
                    openFile(mDownloadNodeId);
                    mDownloadNodeId = 0;
                    break;
                case "de.ima.sharev4.event.DOWNLOAD_CANCELED":
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    mDownloadNodeId = 0;
                    break;
                case "de.ima.sharev4.event.DOWNLOAD_FAILED":
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    mDownloadNodeId = 0;
                    // Network errors get a short snackbar whose text is the download-failed
                    // message plus the code's own text; any other error gets a modal dialog; a
                    // code that is not an error shows nothing.
                    if (code.isNetworkError()) {
                        showError(getString(R.string.message_e_download_failed) + " " + getString(code.getTextResId()));
                    } else if (code.isError()) {
                        showErrorDialog(getString(R.string.title_error_download), getString(code.getTextResId()));
                    }
                    break;
            }
        }

        private void handleUploadEvents(Intent intent) {
            String fileName = intent.getStringExtra("FILE_NAME");
            // Upload events carry the file name so that the messages below can say which file they
            // are about.
            PelladexResponseCode code = PelladexResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));

            switch (intent.getAction()) {
                case "de.ima.sharev4.event.UPLOAD_FINISHED":
                    // A finished upload is reported in a snackbar, with the file name placed into
                    // the message.
                    showInfo(getString(R.string.message_i_file_uploaded, fileName));
                    break;

                case "de.ima.sharev4.event.UPLOAD_FAILED":
                    if (code.isNetworkError()) {
                        showError(getString(R.string.message_e_upload_failed, fileName) + " " + getString(code.getTextResId()));
                    } else if (code.isError()) {
                        // Here the error text itself is formatted with the file name, unlike the
                        // network branch, which adds the code's text after the message.
                        showErrorDialog(getString(R.string.title_error_upload), getString(code.getTextResId(), fileName));
                    }
                    break;
            }
        }
    };
    /**
     * Guards unregisterReceiver so that the receiver is not unregistered when no registration has
     * happened.
     */
    private boolean mIsReceiverRegistered = false;
    /**
     * Node id of the one download this screen is tracking, or 0 when none is. It is saved and
     * restored with the instance state and cleared when the download finishes, is canceled or
     * fails.
     */
    private long mDownloadNodeId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get application and needed globals
        mApplication = (PelladexApplication) getApplication();
        PelladexGlobals globals = mApplication.getGlobals();
        // Reading these from the shared globals makes the last sort and filter choice carry over
        // to later search screens, because the handlers below write back to the globals.
        mSortMethod = globals.getSortMethod();
        mFileFilter = globals.getFileFilter();

        // Get given parameter
        Intent intent = getIntent();
        // The search root is required; without it the activity fails in onCreate instead of
        // searching an undefined node.
        if (!intent.hasExtra(EXTRA_SEARCH_NODE_ID)) {
            throw new IllegalStateException("Extra 'node_id' must be provided!");
        }
        // The default of 0 is never used, because the extra is known to be present by this point.
        long searchNodeId = intent.getLongExtra(EXTRA_SEARCH_NODE_ID, 0);

        setContentView(R.layout.activity_search);

        // Set the UI element(s)
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.container_coordinator);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Now get a support action bar and enable the up navigation
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Setup search field
        if (mToolbar != null) {
            // Every finished edit of the search text is passed straight to the fragment; there is
            // no debounce here.
            EditText searchField = (EditText) mToolbar.findViewById(R.id.view_search_string);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The text watcher can fire before onStart has found the fragment, which is
                    // why it checks for null.
                    if (mSearchFragment != null) {
                        mSearchFragment.onSearchUpdate(editable.toString());
                    }
                }
            });
        }

        mRefreshContainer = (SwipeRefreshLayout) findViewById(R.id.container_refresh);
        if (mRefreshContainer != null) {
            mRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A swipe triggers the same forced sync that runs on creation.
                    handleRefreshNode();
                }
            });
        }

        // Find and initialize the filter container
        mFilterContainer = findViewById(R.id.container_filter_status);
        ImageView filterImage = (ImageView) findViewById(R.id.image_filter_status);
        if (filterImage != null) {
            filterImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the filter image clears the filter through the same handler as the
                    // menu, so the NONE menu item also becomes checked.
                    MenuItem item = mToolbar.getMenu().findItem(R.id.action_filter_none);
                    handleFilterItemSelected(item, PelladexConstants.FileFilter.NONE);
                }
            });
        }

        // Find and initialize the filter status
        mFilterTextView = (TextView) findViewById(R.id.view_filter_status);

        // Check if we already have a fragment
        if (savedInstanceState == null) {
            // The fragment is created only on first launch; after recreation the fragment manager
            // restores the old one, and creating it again here would add a duplicate.
            Bundle arguments = new Bundle();
            // The fragment reads the root node id from this argument key.
            arguments.putLong("search_node_id", searchNodeId);
            SearchFragment fragment = new SearchFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.container_content, fragment, FRAGMENT_TAG_SEARCH).commit();
        }

        // Sync node data
        executeNodeSync();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onRestoreInstanceState");
        // 0 here means no download was being tracked when the state was saved.
        mDownloadNodeId = savedInstanceState.getLong(STATE_DL_NODE_ID, 0);
        // Recovers the dialog that was showing before recreation, so that broadcasts and
        // updateDownloadDialog in onResume can dismiss or update it.
        mDownloadDialogFragment = (DownloadDialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DOWNLOAD);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set state parameter
        updateFileFilterText(mFileFilter);

        // Restore fragments
        mSearchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SEARCH);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The provider is checked before the receiver is registered, so a download that ended
        // while the screen was paused closes its stale dialog at once.
        updateDownloadDialog();
        registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so that no broadcasts are handled while the
        // screen is not in front.
        unregisterReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(LOG_TAG, "STATE: onSaveInstanceState");
        // Only the tracked download id is saved; sort and filter are kept in the globals instead.
        outState.putLong(STATE_DL_NODE_ID, mDownloadNodeId);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Turns the filter into the text of the filter bar. For example, IMAGE shows the bar with the
     * image label inside the filter-active subtitle, while NONE leaves the description null and
     * hides the bar.
     */
    private void updateFileFilterText(PelladexConstants.FileFilter fileFilter) {
        String description = null;
        switch (fileFilter) {
            case NONE:
                break;
            case DOCUMENT:
                description = getString(R.string.action_menu_filter_document);
                break;
            case IMAGE:
                description = getString(R.string.action_menu_filter_image);
                break;
            case AUDIO:
                description = getString(R.string.action_menu_filter_audio);
                break;
            case VIDEO:
                description = getString(R.string.action_menu_filter_video);
                break;
        }
        // A null description is the single signal for hiding the bar, so any filter value without
        // a case here would also hide it.
        if (description == null) {
            mFilterContainer.setVisibility(View.GONE);
        } else {
            mFilterContainer.setVisibility(View.VISIBLE);
            mFilterTextView.setText(getString(R.string.activity_subtitle_filter_active, description));
        }
    }

    private void updateDownloadDialog() {
        // Close the download dialog and forget the download unless its stored state is 1, 2 or 3
        if (mDownloadNodeId != 0) {
            // A null cursor or a missing row leaves state at 0, which counts as not running, so
            // the dialog is closed and the download forgotten.
            Cursor cursor = getContentResolver().query(PelladexProviderContract.Downloads.buildUri(mDownloadNodeId),
                    PelladexProviderContract.Downloads.PROJECTION_ALL, null, null, null);
            int state = 0;
            if (cursor != null && cursor.moveToNext()) {
                // Only column 2 of the download row is read, and it is compared against the
                // CREATED..RUNNING range below.
                state = cursor.getInt(2);
            }
            if (cursor != null) {
                cursor.close();
            }

            // Check state
            if (state < PelladexConstants.DownloadStatus.CREATED || state > PelladexConstants.DownloadStatus.RUNNING) {
                // A state outside CREATED..RUNNING means the download is no longer in progress, so
                // the dialog is closed, but only if it is still attached, and tracking is reset to
                // 0.
                if (mDownloadDialogFragment != null && mDownloadDialogFragment.isAdded()) {
                    mDownloadDialogFragment.dismiss();
                }
                mDownloadNodeId = 0;
            }
        }
    }

    /**
     * Lets the hosted fragment read the current sort method.
     */
    public PelladexConstants.SortMethod getSortMethod() {
        return mSortMethod;
    }

    /**
     * Lets the hosted fragment read the current file filter.
     */
    public PelladexConstants.FileFilter getFileFilter() {
        return mFileFilter;
    }

    /**
     * Lets the hosted fragment turn the swipe-to-refresh gesture on or off.
     */
    public void setRefreshEnabled(boolean isEnabled) {
        mRefreshContainer.setEnabled(isEnabled);
    }

    private void registerReceiver() {
        // Setup the broadcast receiver
        IntentFilter f = new IntentFilter();
        // This filter must list every action the receiver switches on; an action left out here is
        // never delivered to it.
        f.addAction("de.ima.sharev4.event.DOWNLOAD_STARTED");
        f.addAction("de.ima.sharev4.event.DOWNLOAD_PROGRESS");
        f.addAction("de.ima.sharev4.event.DOWNLOAD_FINISHED");
        f.addAction("de.ima.sharev4.event.DOWNLOAD_CANCELED");
        f.addAction("de.ima.sharev4.event.DOWNLOAD_FAILED");
        f.addAction("de.ima.sharev4.event.UPLOAD_FINISHED");
        f.addAction("de.ima.sharev4.event.UPLOAD_FAILED");
        // Once registered, the flag stays true.
        registerReceiver(mReceiver, f);
        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        // Unregistering a receiver that was never registered would throw, which is what this check
        // prevents.
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_search_action, menu);

        // Check the current sort method
        MenuItem sortItemToSelect = null;
        // Checks the menu item for the saved sort method so that the menu reflects the state read
        // from the globals; an unknown value falls back to the name item.
        switch (mSortMethod) {
            case NAME:
                sortItemToSelect = menu.findItem(R.id.action_sort_name);
                break;
            case EXTENSION:
                sortItemToSelect = menu.findItem(R.id.action_sort_extension);
                break;
            case LAST_MODIFIED:
                sortItemToSelect = menu.findItem(R.id.action_sort_last_modified);
                break;
            case SIZE_USED:
                sortItemToSelect = menu.findItem(R.id.action_sort_size);
                break;
            default:
                sortItemToSelect = menu.findItem(R.id.action_sort_name);
                break;
        }
        if (sortItemToSelect != null) {
            sortItemToSelect.setChecked(true);
        }

        // Of course also check the current filter
        MenuItem filterItemToSelect = null;
        // The DOCUMENT filter is shown by the item with the text id, the same pairing that
        // onOptionsItemSelected uses in reverse.
        switch (mFileFilter) {
            case NONE:
                filterItemToSelect = menu.findItem(R.id.action_filter_none);
                break;
            case DOCUMENT:
                filterItemToSelect = menu.findItem(R.id.action_filter_text);
                break;
            case IMAGE:
                filterItemToSelect = menu.findItem(R.id.action_filter_image);
                break;
            case AUDIO:
                filterItemToSelect = menu.findItem(R.id.action_filter_audio);
                break;
            case VIDEO:
                filterItemToSelect = menu.findItem(R.id.action_filter_video);
                break;
            default:
                filterItemToSelect = menu.findItem(R.id.action_filter_none);
                break;
        }
        if (filterItemToSelect != null) {
            filterItemToSelect.setChecked(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here
        int id = item.getItemId();
        // Each sort or filter item goes to its handler and the method returns true; any other id,
        // including the up arrow, goes to the superclass.
        switch(id) {
            case R.id.action_sort_name:
                handleSortItemSelected(item, PelladexConstants.SortMethod.NAME);
                break;
            case R.id.action_sort_extension:
                handleSortItemSelected(item, PelladexConstants.SortMethod.EXTENSION);
                break;
            case R.id.action_sort_size:
                handleSortItemSelected(item, PelladexConstants.SortMethod.SIZE_USED);
                break;
            case R.id.action_sort_last_modified:
                handleSortItemSelected(item, PelladexConstants.SortMethod.LAST_MODIFIED);
                break;
            case R.id.action_filter_audio:
                handleFilterItemSelected(item, PelladexConstants.FileFilter.AUDIO);
                break;
            case R.id.action_filter_image:
                handleFilterItemSelected(item, PelladexConstants.FileFilter.IMAGE);
                break;
            case R.id.action_filter_none:
                handleFilterItemSelected(item, PelladexConstants.FileFilter.NONE);
                break;
            case R.id.action_filter_text:
                handleFilterItemSelected(item, PelladexConstants.FileFilter.DOCUMENT);
                break;
            case R.id.action_filter_video:
                handleFilterItemSelected(item, PelladexConstants.FileFilter.VIDEO);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The order is: store the value, check the item, tell the fragment, then save to the globals
     * for later screens.
     */
    private void handleSortItemSelected(MenuItem item, PelladexConstants.SortMethod sortMethod) {
        mSortMethod = sortMethod;
        item.setChecked(true);
        updateSortMethod(mSortMethod);
        // Saving to the globals makes the next search screen start with this choice.
        mApplication.getGlobals().setSortMethod(mSortMethod);
    }

    /**
     * Same sequence as sorting, with one extra step: the filter bar text is refreshed before the
     * fragment is told.
     */
    private void handleFilterItemSelected(MenuItem item, PelladexConstants.FileFilter fileFilter) {
        mFileFilter = fileFilter;
        item.setChecked(true);
        updateFileFilterText(mFileFilter);
        updateFileFilter(mFileFilter);
        mApplication.getGlobals().setFileFilter(mFileFilter);
    }

    //----------------------------------------------------------------------------------------------
    // FOR USAGE IN FRAGMENTS
    //----------------------------------------------------------------------------------------------

    public void handleRefreshNode() {
        // Forces a sync of node data through the sync service; this method is public so that
        // fragments can call it as well.
        executeNodeSync();

        // Wait some time in any case to allow synchronization
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The spinner stops after a fixed 1000 ms delay, not when the sync service reports
                // completion.
                mRefreshContainer.setRefreshing(false);
            }
        }, 1000);
    }

    public void onFileClicked(long fileNodeId) {
        // The id is stored before the service starts, so that the dialog's cancel and the FINISHED
        // broadcast both refer to this node.
        mDownloadNodeId = fileNodeId;
        mDownloadDialogFragment = DownloadDialogFragment.newInstance();
        mDownloadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_DOWNLOAD);
        // The dialog is shown first; progress then arrives only through the broadcasts handled by
        // mReceiver.
        executeFileDownload(fileNodeId);
    }

    public void onImageClicked(long parentNodeId, long fileNodeId) {
        openImage(parentNodeId, fileNodeId);
    }

    public void onAudioClicked(long parentNodeId, long fileNodeId) {
        playAudio(parentNodeId, fileNodeId);
    }

    public void onVideoClicked(long fileNodeId) {
        playVideo(fileNodeId);
    }

    public void onNodeShowInfo(long nodeId) {
        Log.d(LOG_TAG, "onNodeShowInfo: " + nodeId);
        // Reads the full node row and copies its fields into arguments for the details dialog; if
        // there is no row, nothing is shown.
        Cursor c = getContentResolver().query(PelladexProviderContract.Nodes.buildUri(nodeId),
                PelladexProviderContract.Nodes.PROJECTION_ALL, null, null, null);
        if (c != null && c.moveToNext()) {
            Bundle args = new Bundle();
            args.putString("type", c.getString(NodeAdapter.COLUMN_TYPE));
            args.putString("name", c.getString(NodeAdapter.COLUMN_NAME));
            args.putString("extension", c.getString(NodeAdapter.COLUMN_EXTENSION));
            // Some fields are read by raw column index and others through NodeAdapter constants;
            // both rely on the order of PROJECTION_ALL.
            args.putString("path", c.getString(9));
            args.putLong("size", c.getLong(NodeAdapter.COLUMN_SIZE));
            args.putInt("file_class", c.getInt(NodeAdapter.COLUMN_CLASSIFICATION));
            args.putString("created_at", c.getString(11));
            args.putString("created_by", c.getString(12));
            args.putString("changed_at", c.getString(NodeAdapter.COLUMN_CHANGED_AT));
            args.putString("changed_by", c.getString(14));
            args.putString("notes", c.getString(16));
            // The cursor is closed once the values are copied, before the dialog is built.
            c.close();

            NodeDetailsDialogFragment detailDialog = new NodeDetailsDialogFragment();
            detailDialog.setArguments(args);
            detailDialog.show(getSupportFragmentManager(), FRAGMENT_TAG_NODE_DETAILS);
        } else if (c != null) {
            c.close();
        }
    }

    //----------------------------------------------------------------------------------------------
    // DIALOG INTERACTION
    //----------------------------------------------------------------------------------------------

    @Override
    public void onDownloadDialogCancel() {
        // Only a cancel request is sent here; the dialog is closed and tracking is cleared later,
        // when the CANCELED broadcast arrives.
        cancelFileDownload(mDownloadNodeId);
    }

    @Override
    public void onErrorDialogOk(String fragmentTag) {

    }

    //----------------------------------------------------------------------------------------------
    // SERVICE INTERACTIONS
    //----------------------------------------------------------------------------------------------

    private void executeNodeSync() {
        Intent msgIntent = new Intent(this, NodeSyncService.class);
        msgIntent.setAction("de.ima.sharev4.action.SYNC");
        // The FORCE extra is set to true on every sync this screen starts.
        msgIntent.putExtra("FORCE", true);
        startService(msgIntent);
    }

    private void executeFileDownload(long fileNodeId) {
        // The node id is the only detail passed to the download service.
        Intent msgIntent = new Intent(this, DownloadService.class);
        msgIntent.setAction("de.ima.sharev4.action.DOWNLOAD");
        msgIntent.putExtra("NODE_ID", fileNodeId);
        startService(msgIntent);
    }

    private void cancelFileDownload(long fileNodeId) {
        // Cancel uses the same id key as download, so it targets the tracked node.
        Intent msgIntent = new Intent(this, DownloadService.class);
        msgIntent.setAction("de.ima.sharev4.action.CANCEL");
        msgIntent.putExtra("NODE_ID", fileNodeId);
        startService(msgIntent);
    }

    //----------------------------------------------------------------------------------------------
    // UI INTERACTION
    //----------------------------------------------------------------------------------------------

    private void showInfo(String infoText) {
        // Both info and error messages are long snackbars anchored to the coordinator layout.
        Snackbar.make(mCoordinatorLayout, infoText, Snackbar.LENGTH_LONG).show();
    }

    private void showError(String errorText) {
        Snackbar.make(mCoordinatorLayout, errorText, Snackbar.LENGTH_LONG).show();
    }

    private void showErrorDialog(String title, String message) {
        // Error dialogs share one tag.
        ErrorDialogFragment.newInstance(title, message).show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
    }

    private void updateSortMethod(PelladexConstants.SortMethod sortMethod) {
        // Sends the new sort method straight to the fragment found in onStart.
        mSearchFragment.onSortMethodChange(sortMethod);
    }

    private void updateFileFilter(PelladexConstants.FileFilter fileFilter) {
        // Sends the new filter straight to the fragment found in onStart.
        mSearchFragment.onFileFilterChange(fileFilter);
    }

    private void openFile(long fileNodeId) {
        // Get node from database with given node id and retrieve its extension
        Cursor c = getContentResolver().query(PelladexProviderContract.Nodes.buildUri(fileNodeId),
                PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        // Needs only the basic projection, because just the extension in column 3 is used.
        if (c != null && c.moveToNext()) {
            String extension = c.getString(3);
            c.close();

            // Get the URI to the file on local storage (done with the local content provider)
            Uri localFileUri = FilesProviderContract.Downloads.buildUri(fileNodeId);

            // Use MimeTypeMap and get type from file extension. If type could be found, start new activity with the file
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // The MIME type comes only from the extension, so "pdf" maps to application/pdf, while
            // an extension the map does not know gives null and an error dialog.
            if (mimeType == null) {
                // Display an error message
                Log.e(LOG_TAG, "Could not find MIME type for + '" + extension + "'!");
                showErrorDialog(getString(R.string.title_error), getString(R.string.message_e_unknown_file));
            } else {
                // Create a new Intent for opening the file
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(localFileUri, mimeType);
                // Checks that some app can open the type before starting it; startActivity would
                // throw if none could.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    // Display an error message
                    Log.e(LOG_TAG, "Could not find application for + '" + mimeType + "'!");
                    showErrorDialog(getString(R.string.title_error), getString(R.string.message_e_unknown_file));
                }
            }
        } else if (c != null) {
            c.close();
        }
    }

    private void openImage(long parentNodeId, long fileNodeId) {
        Intent msgIntent = new Intent(this, ImageViewerActivity.class);
        // Both the parent id and the file id are passed to the image viewer.
        msgIntent.putExtra("parent_id", parentNodeId);
        msgIntent.putExtra("node_id", fileNodeId);
        startActivity(msgIntent);
    }

    private void playAudio(long parentNodeId, long fileNodeId) {
        Intent msgIntent = new Intent(this, AudioPlayerActivity.class);
        // The audio player gets the same pair of ids as the image viewer.
        msgIntent.putExtra("parent_id", parentNodeId);
        msgIntent.putExtra("node_id", fileNodeId);
        startActivity(msgIntent);
    }

    private void playVideo(long fileNodeId) {
        Intent msgIntent = new Intent(this, PlayerService.class);
        // A pause action is sent to the player service before the video player starts.
        msgIntent.setAction("de.ima.sharev4.action.PAUSE");
        startService(msgIntent);

        // Start video player activity with the selected node
        startActivity(new Intent(this, VideoPlayerActivity.class).putExtra("VideoNode", fileNodeId));
    }
}
