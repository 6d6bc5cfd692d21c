/*
 * Drives the main folder browser. A stack of node ids records the path from the root to the folder
 * on screen, and each level is shown by a DirectoryFragment swapped in through the fragment back
 * stack. Taps on the toolbar, drawer, floating button, fragments and dialogs become intents for
 * the node, download, upload and player services. Those services report back through broadcasts,
 * which one receiver catches while the activity is started. Node names, types and crypto state are
 * read on demand from the content provider. Pending download and upload ids, selections and the
 * photo name live in fields, are saved with the instance state, and are checked against the
 * provider in onResume.
 */
package com.pelladex.client.activity.directory;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.PelladexGlobals;
import com.pelladex.client.R;
import com.pelladex.client.activity.applock.AppLockSecuredActivity;
import com.pelladex.client.activity.crypto.EncryptSetupActivity;
import com.pelladex.client.activity.gallery.ImageViewerActivity;
import com.pelladex.client.activity.login.StartActivity;
import com.pelladex.client.activity.search.SearchActivity;
import com.pelladex.client.activity.setting.SettingsActivity;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.data.FilesProviderContract;
import com.pelladex.client.media.AudioPlayerActivity;
import com.pelladex.client.media.PlayerService;
import com.pelladex.client.media.VideoPlayerActivity;
import com.pelladex.client.model.UserData;
import com.pelladex.client.service.download.DownloadService;
import com.pelladex.client.service.node.NodeFetchService;
import com.pelladex.client.service.node.NodeService;
import com.pelladex.client.service.node.NodeSyncService;
import com.pelladex.client.service.upload.UploadService;
import com.pelladex.client.task.CheckAppUpdateTask;
import com.pelladex.client.task.LogoutTask;
import com.pelladex.client.util.TypeUtils;
import com.pelladex.client.view.AppUpdateDialogFragment;
import com.pelladex.client.view.CreateDialogFragment;
import com.pelladex.client.view.CreateDownloadShareDialogFragment;
import com.pelladex.client.view.CreateFolderDialogFragment;
import com.pelladex.client.view.CreateRoomDialogFragment;
import com.pelladex.client.view.DeleteDialogFragment;
import com.pelladex.client.view.DownloadDialogFragment;
import com.pelladex.client.view.EditFileDialogFragment;
import com.pelladex.client.view.EditRoomDialogFragment;
import com.pelladex.client.view.ErrorDialogFragment;
import com.pelladex.client.view.LogoutDialogFragment;
import com.pelladex.client.view.NodeDetailsDialogFragment;
import com.pelladex.client.view.RenameFolderDialogFragment;
import com.pelladex.client.view.SwipeDismissTouchListener;
import com.pelladex.client.view.UploadDialogFragment;
import com.pelladex.rest.PelladexResponseCode;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Shows folder content in either list or grid layout.
 * Lets the user create, upload, download, copy, move, rename and delete nodes.
 */
public class DirectoryActivity extends AppLockSecuredActivity implements
        NavigationView.OnNavigationItemSelectedListener, CheckAppUpdateTask.CheckAppUpdateCallback,
        CreateDialogFragment.CreateDialogListener, CreateRoomDialogFragment.CreateRoomDialogListener,
        CreateFolderDialogFragment.CreateFolderDialogListener,
        DownloadDialogFragment.DownloadDialogListener, UploadDialogFragment.UploadDialogListener,
        EditRoomDialogFragment.EditRoomDialogListener, RenameFolderDialogFragment.RenameFolderDialogListener,
        EditFileDialogFragment.EditFileDialogListener, DeleteDialogFragment.DeleteDialogListener,
        CreateDownloadShareDialogFragment.CreateDownloadShareDialogListener,
        LogoutDialogFragment.LogoutDialogListener,
        ErrorDialogFragment.ErrorDialogListener, AppUpdateDialogFragment.UpdateDialogListener {
    // Log
    private static final String LOG_TAG = DirectoryActivity.class.getSimpleName();
    // app update
    private static final String FRAGMENT_TAG_APP_UPDATE = "app_update_fragment";
    // request codes
    private static final int REQUEST_CODE_PICK_FILE                 = 0;
    /**
     * Request codes decide the branch in onActivityResult: 0 and 1 both end in handlePickFile, 2
     * in handleTakePhoto, 3 and 4 in the copy and move target handlers. Code 5 is matched only in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PICK_IMAGE_VIDEO          = 1;
    private static final int REQUEST_CODE_TAKE_PHOTO                = 2;
    private static final int REQUEST_CODE_PICK_COPY_TARGET          = 3;
    private static final int REQUEST_CODE_PICK_MOVE_TARGET          = 4;
    private static final int REQUEST_CODE_GRANT_PHOTO_UPLOAD_PERMISSIONS = 5;
    // fragments
    private static final String FRAGMENT_TAG_DIRECTORY = "directory_fragment";
    /**
     * Tags let dialogs be found again by the fragment manager. The download, upload and app update
     * tags are looked up in onRestoreInstanceState. The logout and error tags are checked by
     * showErrorDialog, so a new error dialog is not stacked on top of either one.
     */
    private static final String FRAGMENT_TAG_NODE_DETAILS = "node_details_fragment";
    private static final String FRAGMENT_TAG_DOWNLOAD = "download_fragment";
    private static final String FRAGMENT_TAG_UPLOAD = "upload_fragment";
    private static final String FRAGMENT_TAG_CREATE = "create_fragment";
    private static final String FRAGMENT_TAG_EDIT = "edit_fragment";
    private static final String FRAGMENT_TAG_DELETE = "delete_fragment";
    private static final String FRAGMENT_TAG_CREATE_DOWNLOAD_SHARE = "create_download_share_fragment";
    private static final String FRAGMENT_TAG_CREATE_ROOM = "create_room_fragment";
    private static final String FRAGMENT_TAG_CREATE_FOLDER = "create_folder_fragment";
    private static final String FRAGMENT_TAG_LOGOUT = "logout_fragment";
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";
    // states
    private static final String STATE_PATH_NODE_IDS = "path_node_ids";
    /**
     * Bundle keys for onSaveInstanceState and onRestoreInstanceState. The path key holds the stack
     * bottom-first, so pushing the ids back in array order rebuilds the same top.
     */
    private static final String STATE_DOWNLOAD_NODE_ID = "download_node_id";
    private static final String STATE_UPLOAD_BATCH_ID = "upload_batch_id";
    private static final String STATE_SELECTED_NODE_ID = "selected_node_id";
    private static final String STATE_SELECTED_NODE_IDS = "selected_node_ids";
    private static final String STATE_TAKE_PHOTO_NAME = "take_photo_name";

    // receiver
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sends each action to a handler for its group. The cases mirror the actions added in
            // registerReceiver, so a new event needs an entry in both places. An action matched by
            // no case falls through the switch and is ignored.
            switch (intent.getAction()) {
                case "de.ima.sharev4.event.AUTH_FAILED":
                    handleAuthEvents(intent);
                    break;
                case "de.ima.sharev4.event.SHARE_CREATED":
                case "de.ima.sharev4.event.NODES_COPIED":
                case "de.ima.sharev4.event.NODES_MOVED":
                case "de.ima.sharev4.event.UPDATE_FAILED":
                    handleNodeEvents(intent);
                    break;
                case "de.ima.sharev4.event.NODE_FETCH_FAILED":
                    handleNodeSyncEvents(intent);
                    break;
                case "de.ima.sharev4.event.DOWNLOAD_STARTED":
                case "de.ima.sharev4.event.DOWNLOAD_PROGRESS":
                case "de.ima.sharev4.event.DOWNLOAD_FINISHED":
                case "de.ima.sharev4.event.DOWNLOAD_CANCELED":
                case "de.ima.sharev4.event.DOWNLOAD_FAILED":
                    handleDownloadEvents(intent);
                    break;
                case "de.ima.sharev4.event.UPLOAD_STARTED":
                case "de.ima.sharev4.event.UPLOAD_PROGRESS":
                case "de.ima.sharev4.event.UPLOAD_FINISHED":
                case "de.ima.sharev4.event.UPLOAD_CANCELED":
                case "de.ima.sharev4.event.UPLOAD_FAILED":
                    handleUploadEvents(intent);
                    break;
                case "de.ima.sharev4.event.START":
                case "de.ima.sharev4.event.PAUSE":
                case "de.ima.sharev4.event.STOP":
                case "de.ima.sharev4.event.DOWNLOAD":
                case "de.ima.sharev4.event.META_DATA":
                case "de.ima.sharev4.event.FAILED":
                    handlePlayerEvents(intent);
                    break;
            }
        }

        // A missing ERROR_CODE extra is read as 0 and mapped through getErrorCode like any other
        // code. A network communication error only shows a snackbar. Every other auth failure
        // opens the logout dialog under the logout tag, and while it is present showErrorDialog
        // suppresses further error dialogs.
        private void handleAuthEvents(Intent intent) {
            PelladexResponseCode responseCode = PelladexResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
            switch (responseCode) {
                case NETWORK_COMMUNICATION_ERROR:
                    showError(getString(responseCode.getTextResId()));
                    break;
                default:
                    LogoutDialogFragment
                            .newInstance(R.string.title_error, responseCode.getTextResId(), false)
                            .show(getSupportFragmentManager(), FRAGMENT_TAG_LOGOUT);
                    break;
            }
        }

        // Copy and move completions show a snackbar. Share creation hands the ACCESS_KEY extra to
        // shareLink, which builds and shares the link. An update failure becomes a snackbar for
        // network errors and a dialog for other errors; a code that is neither gives no feedback
        // at all.
        private void handleNodeEvents(Intent intent) {
            switch (intent.getAction()) {
                case "de.ima.sharev4.event.NODES_COPIED":
                    showInfo(getString(R.string.message_i_copied));
                    break;
                case "de.ima.sharev4.event.NODES_MOVED":
                    showInfo(getString(R.string.message_i_moved));
                    break;
                case "de.ima.sharev4.event.SHARE_CREATED":
                    shareLink(intent.getStringExtra("ACCESS_KEY"));
                    break;
                case "de.ima.sharev4.event.UPDATE_FAILED":
                    PelladexResponseCode responseCode = PelladexResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
                    if (responseCode.isNetworkError()) {
                        showError(getString(responseCode.getTextResId()));
                    } else if (responseCode.isError()) {
                        showErrorDialog(getString(R.string.title_error), getString(responseCode.getTextResId()));
                    }
                    break;
            }
        }

        // A network failure shows an indefinite snackbar whose retry refetches the NODE_ID from
        // the event, which need not be the folder currently shown. Other errors open the error
        // dialog, and a code that is neither is ignored.
        private void handleNodeSyncEvents(Intent intent) {
            PelladexResponseCode responseCode = PelladexResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
            long nodeId = intent.getLongExtra("NODE_ID", 0L);
            if (responseCode.isNetworkError()) {
                showNodeSyncError(nodeId);
            } else if (responseCode.isError()) {
                showErrorDialog(getString(R.string.title_error), getString(responseCode.getTextResId()));
            }
        }

        // All extras fall back to 0 when absent. Each dialog call is guarded because
        // mDownloadDialogFragment stays null until onFileClicked creates it or
        // onRestoreInstanceState finds it by tag.
        private void handleDownloadEvents(Intent intent) {
            long bytesRead = intent.getLongExtra("BYTES_READ", 0L);
            long bytesTotal = intent.getLongExtra("BYTES_TOTAL", 0L);
            PelladexResponseCode responseCode = PelladexResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));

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
                    // The file is opened before mDownloadNodeId is cleared, because openFile reads
                    // the id passed here. Clearing it afterwards stops updateDownloadDialog from
                    // checking a completed download on the next resume.
                    openFile(mDownloadNodeId);
                    mDownloadNodeId = 0;
                    break;
                case "de.ima.sharev4.event.DOWNLOAD_CANCELED":
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    mDownloadNodeId = 0;
                    break;
                // Cancel and failure also clear the tracked id but open nothing. A network failure
                // shows the download-failed message followed by the code's text in one snackbar;
                // other errors use the download error dialog.
                case "de.ima.sharev4.event.DOWNLOAD_FAILED":
                    if (mDownloadDialogFragment != null) {
                        mDownloadDialogFragment.dismiss();
                    }
                    mDownloadNodeId = 0;
                    if (responseCode.isNetworkError()) {
                        showError(getString(R.string.message_e_download_failed) + " " + getString(responseCode.getTextResId()));
                    } else if (responseCode.isError()) {
                        showErrorDialog(getString(R.string.title_error_download), getString(responseCode.getTextResId()));
                    }
                    break;
                }
        }

        // UPLOAD_POS counts from 1, and both it and UPLOAD_TOTAL default to 1. An event without
        // them is therefore treated as the only file of its batch, and its FINISHED event closes
        // the dialog.
        private void handleUploadEvents(Intent intent) {
            int uploadNumber = intent.getIntExtra("UPLOAD_POS", 1);
            int uploadTotal = intent.getIntExtra("UPLOAD_TOTAL", 1);
            long bytesSend = intent.getLongExtra("BYTES_SEND", 0L);
            long bytesTotal = intent.getLongExtra("BYTES_TOTAL", 0L);
            String fileName = intent.getStringExtra("FILE_NAME");
            PelladexResponseCode responseCode = PelladexResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));

            switch (intent.getAction()) {
                case "de.ima.sharev4.event.UPLOAD_STARTED":
                    // Only the batch's first file starts the dialog's display. Later files of the
                    // same batch update it through their progress events, so the dialog is not
                    // reset for each file.
                    if (mUploadDialogFragment != null && uploadNumber == 1) {
                        mUploadDialogFragment.updateStart(uploadNumber, uploadTotal, bytesTotal);
                    }
                    break;
                case "de.ima.sharev4.event.UPLOAD_PROGRESS":
                    if (mUploadDialogFragment != null) {
                        mUploadDialogFragment.updateProgress(uploadNumber, uploadTotal, bytesSend, bytesTotal);
                    }
                    break;
                case "de.ima.sharev4.event.UPLOAD_FINISHED":
                    if (mUploadDialogFragment != null) {
                        // Example: file 2 of 3 finishing fills the bar with bytesTotal of
                        // bytesTotal and keeps the dialog open; file 3 of 3 dismisses it. The
                        // batch id is cleared only when the last file finishes, so a resume in the
                        // middle of a batch still checks the provider.
                        if (uploadNumber < uploadTotal) {
                            mUploadDialogFragment.updateProgress(uploadNumber, uploadTotal, bytesTotal, bytesTotal);
                        } else {
                            mUploadDialogFragment.dismiss();
                        }
                    }
                    if (uploadNumber == uploadTotal) {
                        mUploadBatchId = 0;
                    }
                    break;
                case "de.ima.sharev4.event.UPLOAD_CANCELED":
                    if (mUploadDialogFragment != null) {
                        mUploadDialogFragment.dismiss();
                    }
                    // Cancel and failure end the whole batch here: the dialog closes and
                    // mUploadBatchId returns to 0 even if files remain. The FILE_NAME extra is
                    // formatted into the message.
                    mUploadBatchId = 0;
                    showInfo(getString(R.string.message_e_upload_canceled, fileName));
                    break;
                case "de.ima.sharev4.event.UPLOAD_FAILED":
                    if (mUploadDialogFragment != null) {
                        mUploadDialogFragment.dismiss();
                    }
                    mUploadBatchId = 0;
                    // The code's text resource is a format string that takes the failed file's
                    // name as its argument.
                    showErrorDialog(getString(R.string.title_error_upload), getString(responseCode.getTextResId(), fileName));
                    break;
            }
        }
    };

    // active views
    private CoordinatorLayout mCoordinatorLayout;
    /**
     * These views are found once in onCreate. Some are null-checked there, but later methods such
     * as updateFileFilterText, updateEncryptionInfo and showInfo use them directly, so the layout
     * must provide them.
     */
    private SwipeRefreshLayout mRefreshContainer;
    private DrawerLayout mDrawer;
    private Toolbar mToolbar;
    private View mFilterContainer;
    private TextView mFilterTextView;
    private View mEncryptionInfoContainer;
    private View mAudioPlayerOverlay;
    /**
     * Player controls are assigned only when the audio controls container exists.
     * handlePlayerEvents changes their visibility, icon, tag and text on every player event.
     */
    private ImageView mPlayButton;
    private TextView mAudioText;
    private ProgressBar mAudioProgress;

    // active dialog fragments
    private DownloadDialogFragment mDownloadDialogFragment;
    /**
     * Set when a dialog is shown, or looked up by tag on restore. A reference can point to a
     * dialog that has already been dismissed, so updateDownloadDialog, updateUploadDialog and
     * isAppUpdateDialogShown check isAdded before relying on it.
     */
    private UploadDialogFragment mUploadDialogFragment;
    private AppUpdateDialogFragment mAppUpdateDialogFragment;

    // tasks
    private CheckAppUpdateTask mCheckAppUpdateTask;

    // shared app data
    private PelladexApplication mApplication;

    // tracked fragments
    private List<DirectoryFragment> mDirectoryFragments = new ArrayList<>();

    // app data
    private boolean mIsReceiverRegistered = false;

    // settings data
    private PelladexConstants.FileFilter mFileFilter;
    /**
     * Current view options. Layout comes from settings and sort and filter from globals, both read
     * in onCreate and re-read in onRestart; menu choices write them back to the same places.
     */
    private PelladexConstants.SortMethod mSortMethod;
    private PelladexConstants.LayoutType mLayoutType;

    // state
    private Stack<Long> mPathNodeIds = new Stack<>();
    /**
     * 0 means no download is tracked. Otherwise it is the node whose download dialog is showing.
     * It is cleared on finish, cancel or failure, or when the provider shows the download has left
     * the created-to-running range.
     */
    private long mDownloadNodeId = 0L;
    /**
     * 0 means no upload batch is tracked. Otherwise it holds the id from getUploadBatchId for the
     * batch the upload dialog follows. It is used for cancel requests and for the provider check
     * on resume.
     */
    private int mUploadBatchId = 0;
    /**
     * Node targeted by the last edit or share request. The matching dialog's OK callback reads it.
     */
    private long mSelectedNodeId = 0L;
    /**
     * Nodes chosen for copy, move or delete. They are kept until the picker result or the delete
     * confirmation arrives; the field starts as an empty array.
     */
    private long[] mSelectedNodeIds = new long[0];
    /**
     * File name of the pending camera photo. It is kept, also across recreation, so the upload URI
     * can be rebuilt when the camera returns.
     */
    private String mTakePhotoName = null;
    /**
     * Time in ms of the first back press at the root; 0 means no exit is pending.
     */
    private long mLeaveAppTime = 0L;

    /**
     * Called when activity is created.
     * @param savedInstanceState Instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onCreate");

        // get application
        mApplication = (PelladexApplication) getApplication();

        // get layout type
        mLayoutType = mApplication.getSettings().getLayoutType();

        // get sort method
        PelladexGlobals globals = mApplication.getGlobals();
        mSortMethod = globals.getSortMethod();

        // get file filter
        mFileFilter = globals.getFileFilter();

        // The root is pushed only on a fresh start. On recreation the stack stays empty here, and
        // onRestoreInstanceState refills it from the saved array before onResume reads the top.
        if (savedInstanceState == null) {
            // set default node id
            mPathNodeIds.push(PelladexConstants.NodeIds.ROOT);
        }

        setContentView(R.layout.activity_directory);

        // get coordinator layout
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.container_coordinator);

        // get drawer
        mDrawer = (DrawerLayout) findViewById(R.id.container_drawer);

        // get toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // set action bar toggle for drawer
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.nav_open, R.string.nav_close);
        // Adding the toggle as drawer listener and syncing it keeps the toolbar's navigation icon
        // in step with the drawer's open state.
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        // get filter container
        mFilterContainer = findViewById(R.id.container_filter_status);

        // get filter image
        ImageView filterImageView = (ImageView) findViewById(R.id.image_filter_status);
        if (filterImageView != null) {
            // Tapping the filter status icon clears the filter as if the 'none' filter item had
            // been chosen. That item is looked up in the toolbar menu at click time, after the
            // menu has been built.
            filterImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuItem item = mToolbar.getMenu().findItem(R.id.action_filter_none);
                    handleFilterItemSelected(item, PelladexConstants.FileFilter.NONE);
                }
            });
        }

        // get filter text
        mFilterTextView = (TextView) findViewById(R.id.view_filter_status);

        // get navigation view
        NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
        if (navView != null) {
            // The header shows the user's first and last name joined by a space, and the email.
            // The help & feedback item is visible only when the boolean resource enables it.
            navView.setNavigationItemSelectedListener(this);

            // get header
            View navHeaderLayout = navView.getHeaderView(0);

            // get header textviews for user name and email
            TextView userNameTextView = (TextView) navHeaderLayout.findViewById(R.id.view_name);
            TextView userEMailTextView = (TextView) navHeaderLayout.findViewById(R.id.view_email);

            // get user data
            UserData userData = mApplication.getUserData();

            // set name
            userNameTextView.setText(String.format("%s %s", userData.getFirstName(), userData.getLastName()));
            userEMailTextView.setText(userData.getEMail());

            // get help & feedback enabled
            boolean showHelpFeedback = getResources().getBoolean(R.bool.nav_help_feedback_enabled);

            // get menu item for help & feedback
            MenuItem helpFeedbackItem = navView.getMenu().findItem(R.id.nav_help_feedback);

            // set visible
            helpFeedbackItem.setVisible(showHelpFeedback);
        }

        // get encryption info view
        mEncryptionInfoContainer = findViewById(R.id.container_info);
        // The banner's button leads to EncryptSetupActivity. Whether the banner is visible is
        // decided later by updateEncryptionInfo for each folder shown.
        if (mEncryptionInfoContainer != null) {
            // get text view
            TextView textView = (TextView) mEncryptionInfoContainer.findViewById(R.id.view_info_text);
            textView.setText(R.string.encrypt_info_text);

            // get info button
            Button button = (Button) mEncryptionInfoContainer.findViewById(R.id.button_info_action);
            button.setText(R.string.encrypt_info_action);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(DirectoryActivity.this, EncryptSetupActivity.class));
                }
            });
        }

        // get refresh view container
        mRefreshContainer = (SwipeRefreshLayout) findViewById(R.id.container_refresh);
        if (mRefreshContainer != null) {
            mRefreshContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh always refreshes the folder on top of the path stack, which
                    // is the one on screen.
                    handleRefreshNode(mPathNodeIds.peek());
                }
            });
        }

        // get button for floating action button
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // At the root (one path entry) the button only offers room creation and opens
                    // that dialog directly. Deeper, the general create dialog opens and receives,
                    // under show_create_room_view, whether the current folder is a room.
                    if (mPathNodeIds.size() > 1) {
                        // add create view in room check
                        Bundle args = new Bundle();
                        args.putBoolean("show_create_room_view", isNodeARoom(mPathNodeIds.peek()));

                        CreateDialogFragment fragment = new CreateDialogFragment();
                        fragment.setArguments(args);
                        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE);
                    } else {
                        onCreateRoom();
                    }
                }
            });
        }

        // get audio player overlay
        mAudioPlayerOverlay = findViewById(R.id.container_audio_overlay);

        // get container for audio player overlay
        View audioControlsContainer = findViewById(R.id.container_audio_controls);
        if (audioControlsContainer != null) {
            // create swipe touch listener for bottom menu
            SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(
                    audioControlsContainer, new SwipeDismissTouchListener.DismissCallbacks() {
                // Dismissing hides the overlay at once and sends STOP to PlayerService. The other
                // callbacks open AudioPlayerActivity on a text tap, or send PREVIOUS, PAUSE,
                // RESUME or NEXT to the service.
                @Override
                public void onDismiss(View view) {
                    mAudioPlayerOverlay.setVisibility(View.GONE);
                    final Intent i = new Intent(DirectoryActivity.this, PlayerService.class);
                    i.setAction("de.ima.sharev4.action.STOP");
                    startService(i);
                }

                @Override
                public void onTextClicked() {
                    final Intent i = new Intent(DirectoryActivity.this, AudioPlayerActivity.class);
                    startActivity(i);
                }

                @Override
                public void onPreviousClicked() {
                    final Intent i = new Intent(DirectoryActivity.this, PlayerService.class);
                    i.setAction("de.ima.sharev4.action.PREVIOUS");
                    startService(i);
                }

                @Override
                public void onPauseClicked() {
                    final Intent i = new Intent(DirectoryActivity.this, PlayerService.class);
                    i.setAction("de.ima.sharev4.action.PAUSE");
                    startService(i);
                }

                @Override
                public void onResumeClicked() {
                    final Intent i = new Intent(DirectoryActivity.this, PlayerService.class);
                    i.setAction("de.ima.sharev4.action.RESUME");
                    startService(i);
                }

                @Override
                public void onNextClicked() {
                    final Intent i = new Intent(DirectoryActivity.this, PlayerService.class);
                    i.setAction("de.ima.sharev4.action.NEXT");
                    startService(i);
                }
            });

            // get player text view
            mAudioText = (TextView) audioControlsContainer.findViewById(R.id.view_player_text);
            // One listener instance is shared by the title text, the play, previous and next
            // buttons and the container. The swipe and click callbacks above therefore serve every
            // control.
            mAudioText.setOnTouchListener(touchListener);

            // get player image view
            mPlayButton = (ImageView) audioControlsContainer.findViewById(R.id.image_player_play);
            // The tag records which drawable is shown. It starts with the play icon, and
            // handlePlayerEvents always updates the tag and the image together.
            mPlayButton.setTag(R.drawable.ic_play_arrow_black_24dp);
            mPlayButton.setOnTouchListener(touchListener);

            // get player spinner
            mAudioProgress = (ProgressBar) audioControlsContainer.findViewById(R.id.spinner_player);

            View previousButton = audioControlsContainer.findViewById(R.id.image_player_previous);
            previousButton.setOnTouchListener(touchListener);

            View nextButton = audioControlsContainer.findViewById(R.id.image_player_next);
            nextButton.setOnTouchListener(touchListener);

            audioControlsContainer.setOnTouchListener(touchListener);

        }

        // create fragment with layout
        if (savedInstanceState == null) {
            // create directory fragment for selected node
            Bundle args = new Bundle();
            args.putLong("node_id", PelladexConstants.NodeIds.ROOT);

            DirectoryFragment fragment = new DirectoryFragment();
            fragment.setArguments(args);

            // The root fragment is added without a back stack entry. Back at the root is then left
            // to onBackPressed's exit logic, instead of popping to an empty container.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_content, fragment, FRAGMENT_TAG_DIRECTORY)
                    .commit();
        }
    }

    /**
     * Called when activity state is restored.
     * @param savedInstanceState Instance state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the path, pending transfer ids, selections and photo name written by
        // onSaveInstanceState. It then takes the download, upload and app update dialogs the
        // fragment manager recreated, so later events and callbacks reach the dialogs on screen.
        // This runs after onStart and before onResume.
        super.onRestoreInstanceState(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onRestoreInstanceState");

        // get path nodes
        long[] nodeIds = savedInstanceState.getLongArray(STATE_PATH_NODE_IDS);
        // Ids are pushed in saved order: {ROOT, 7, 12} gives a stack whose top is 12. If no array
        // was saved the stack stays empty.
        if (nodeIds != null) {
            for (long nodeId : nodeIds) {
                mPathNodeIds.push(nodeId);
            }
        }

        // get download node id
        mDownloadNodeId = savedInstanceState.getLong(STATE_DOWNLOAD_NODE_ID, 0L);

        // get upload batch id
        mUploadBatchId = savedInstanceState.getInt(STATE_UPLOAD_BATCH_ID, 0);

        // get selected node
        mSelectedNodeId = savedInstanceState.getLong(STATE_SELECTED_NODE_ID, 0L);

        // get selected nodes
        mSelectedNodeIds = savedInstanceState.getLongArray(STATE_SELECTED_NODE_IDS);

        // get take photo name
        mTakePhotoName = savedInstanceState.getString(STATE_TAKE_PHOTO_NAME);

        // get download fragment
        mDownloadDialogFragment = (DownloadDialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DOWNLOAD);

        // get upload fragment
        mUploadDialogFragment = (UploadDialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_UPLOAD);

        // get app update fragment
        mAppUpdateDialogFragment = (AppUpdateDialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_APP_UPDATE);
    }

    /**
     * Called when activity is restarted.
     */
    @Override
    protected void onRestart() {
        // Each option is compared on its own, and any change invalidates the options menu.
        // onCreateOptionsMenu then redraws the layout icon and the checked sort and filter items
        // from the new values.
        super.onRestart();
        Log.v(LOG_TAG, "STATE: onRestart");

        // update layout type
        PelladexConstants.LayoutType layoutType = mApplication.getSettings().getLayoutType();
        if (layoutType != mLayoutType) {
            mLayoutType = layoutType;
            invalidateOptionsMenu();
        }

        // update sort method
        PelladexConstants.SortMethod sortMethod = mApplication.getGlobals().getSortMethod();
        if (sortMethod != mSortMethod) {
            mSortMethod = sortMethod;
            invalidateOptionsMenu();
        }

        // update file filter
        PelladexConstants.FileFilter fileFilter = mApplication.getGlobals().getFileFilter();
        if (fileFilter != mFileFilter) {
            mFileFilter = fileFilter;
            invalidateOptionsMenu();
        }
    }

    /**
     * Called when activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "STATE: onStart");

        // The receiver is registered only between onStart and onStop. Events sent while stopped
        // are missed, which is why onResume rebuilds dialog and overlay state from the provider
        // and PlayerService.
        registerReceiver();
    }

    /**
     * Called when activity is (re)started and updates activity state.
     */
    @Override
    protected void onResume() {
        // The order follows the data each step needs. Title, filter text and banner are derived
        // first from the top of the path stack. Then the download and upload dialogs are checked
        // against the provider, the overlay is replayed from PlayerService's last event, and the
        // current folder is fetched again.
        super.onResume();
        Log.v(LOG_TAG, "STATE: onResume");

        // set current path
        updateTitle(mPathNodeIds.peek());

        // update file filter
        updateFileFilterText(mFileFilter);

        // hide/show encryption info
        updateEncryptionInfo(mPathNodeIds.peek());

        // update download dialog
        updateDownloadDialog();

        // update upload dialog
        updateUploadDialog();

        // update player overlay
        updateAudioPlayerOverlay();

        //fetch node update for current node
        executeNodeFetch(mPathNodeIds.peek());

        // execute app update task
        if (mApplication.isAppUpdateCheckNeeded() && !isAppUpdateDialogShown()) {
            // Runs only when the application reports a check is due and no update dialog is
            // attached, so resuming over an open update dialog starts no second check.
            executeAppUpdateCheck();
        }
    }

    /**
     * Called when activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "STATE: onPause");

        // The running check is cancelled on pause. Its callback is cleared first, so a result
        // arriving later cannot show the update dialog on a paused activity.
        if (mCheckAppUpdateTask != null) {
            cancelAppUpdateCheck();
        }
    }

    /**
     * Called when activity state is saved.
     * @param outState Output state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(LOG_TAG, "STATE: onSaveInstanceState");
        // get path nodes
        long nodeIds[] = new long[mPathNodeIds.size()];
        // Stack.get(i) counts from the bottom, so nodeIds[0] is the root and the last entry is the
        // current folder. Example: the path ROOT, 7, 12 is saved as {ROOT, 7, 12}.
        for (int i = 0; i < mPathNodeIds.size(); i++) {
            nodeIds[i] = mPathNodeIds.get(i);
        }
        outState.putLongArray(STATE_PATH_NODE_IDS, nodeIds);

        // save download node id
        outState.putLong(STATE_DOWNLOAD_NODE_ID, mDownloadNodeId);

        // save upload batch id
        outState.putInt(STATE_UPLOAD_BATCH_ID, mUploadBatchId);

        // save selected node
        outState.putLong(STATE_SELECTED_NODE_ID, mSelectedNodeId);

        // save selected nodes
        outState.putLongArray(STATE_SELECTED_NODE_IDS, mSelectedNodeIds);

        // save take photo name
        outState.putString(STATE_TAKE_PHOTO_NAME, mTakePhotoName);

        super.onSaveInstanceState(outState);
    }

    /**
     * Called when activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.v(LOG_TAG, "STATE: onStop");

        // Pairs with registerReceiver in onStart. Unregistering happens only when the flag shows
        // that the receiver was registered.
        unregisterReceiver();
    }

    /**
     * Called when back button is pressed.
     */
    @Override
    public void onBackPressed() {
        Log.v(LOG_TAG, "STATE: onBackPressed");

        // Three outcomes. An open drawer is closed. At the root, a first press only shows a toast
        // and records the time. Otherwise the press goes to super and, when deeper than the root,
        // the path stack is popped.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            // close drawer
            mDrawer.closeDrawer(GravityCompat.START);
        } else if (mPathNodeIds.size() == 1 && mLeaveAppTime + 10000L < System.currentTimeMillis()) {
            // A second press within 10 s of the toast leaves the app. Example: a toast at 100000
            // ms sets mLeaveAppTime; at 105000, 110000 < 105000 is false, so the else branch runs;
            // at 111000 the toast is shown again instead.
            Toast.makeText(this, R.string.message_i_leave_app, Toast.LENGTH_SHORT).show();
            mLeaveAppTime = System.currentTimeMillis();
        } else {
            // Resetting the time means a later exit from the root again needs two presses.
            mLeaveAppTime = 0L;
            // call parent
            super.onBackPressed();

            // handle node path for multiple paths
            if (mPathNodeIds.size() > 1) {
                // super.onBackPressed has already popped the fragment back stack. Popping the path
                // here keeps both stacks in step, because onDirectoryChanged adds one entry to
                // each. The title, banner and fetch then follow the parent folder.
                mPathNodeIds.pop();

                // update title
                updateTitle(mPathNodeIds.peek());

                // update encryption info
                updateEncryptionInfo(mPathNodeIds.peek());

                // fetch optional node update
                executeNodeFetch(mPathNodeIds.peek());
            }
        }
    }

    /**
     * Handles callback for permission grant request.
     *
     * @param requestCode request code
     * @param permissions permissions
     * @param grantResults grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the storage permission code is handled. On grant the file picker opens, otherwise a
        // snackbar reports the missing read permission. A request that was cancelled comes back
        // with empty grantResults and counts as denied.
        switch (requestCode) {
            case REQUEST_CODE_GRANT_PHOTO_UPLOAD_PERMISSIONS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted for upload request
                    onChooseUploadFile();
                } else {
                    // permission denied
                    showError(getResources().getString(PelladexResponseCode.PERMISSION_NO_READ_EXTERNAL.getTextResId()));
                }
                return;
        }
    }

    /**
     * Handles upload data results from intent.
     * @param requestCode  Request code
     * @param resultCode Result code
     * @param returnIntent Start activity intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        // Results that are not OK, such as a cancelled picker or camera, are ignored entirely. In
        // that case no upload dialog appears and mTakePhotoName stays set.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_FILE:
                case REQUEST_CODE_PICK_IMAGE_VIDEO:
                    // get uris
                    ArrayList<Uri> uris = new ArrayList<>();

                    // get clip data
                    ClipData clipData = returnIntent.getClipData();
                    // Multi-select pickers return ClipData with one URI per item, and single picks
                    // only fill getData. Both cases end up as the same URI list.
                    if (clipData != null) {
                        // iterate clip data items
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item clipDataItem = clipData.getItemAt(i);

                            // get uri
                            uris.add(clipDataItem.getUri());
                        }
                    } else {
                        // use data
                        uris.add(returnIntent.getData());
                    }
                    handlePickFile(uris);
                    break;
                case REQUEST_CODE_TAKE_PHOTO:
                    handleTakePhoto();
                    break;
                case REQUEST_CODE_PICK_COPY_TARGET:
                    // Both target pickers return the chosen folder in target_node_id; 0 is used
                    // when the extra is missing.
                    long targetNodeId = returnIntent.getLongExtra("target_node_id", 0L);
                    handlePickCopyTarget(targetNodeId);
                    break;
                case REQUEST_CODE_PICK_MOVE_TARGET:
                    targetNodeId = returnIntent.getLongExtra("target_node_id", 0L);
                    handlePickMoveTarget(targetNodeId);
                    break;
            }
        }
    }

    /**
     * Shows the upload dialog in multi-file mode when more than one URI was picked. It takes a
     * fresh batch id from the application states and sends the whole list to UploadService for the
     * current folder. The stored id lets cancel requests, broadcasts and the resume check refer to
     * this batch.
     */
    private void handlePickFile(ArrayList<Uri> uris) {
        // show upload fragment
        mUploadDialogFragment = UploadDialogFragment.newInstance(uris.size() > 1);
        mUploadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_UPLOAD);

        // get upload id for multiple uploads in batch
        mUploadBatchId = mApplication.getStates().getUploadBatchId();

        // execute node file upload
        executeFileUpload(mUploadBatchId, mPathNodeIds.peek(), uris);
    }

    /**
     * Rebuilds, from the stored name, the same upload URI that onTakePhoto handed to the camera.
     * That URI is sent as a one-file batch marked as a photo upload.
     */
    private void handleTakePhoto() {
        // show upload fragment
        mUploadDialogFragment = UploadDialogFragment.newInstance(false);
        mUploadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_UPLOAD);

        // get content uri for camera file
        Uri uri = FilesProviderContract.Uploads.buildUri(mTakePhotoName);

        // get upload id for multiple uploads in batch
        mUploadBatchId = mApplication.getStates().getUploadBatchId();

        // execute node file upload
        executePhotoUpload(mUploadBatchId, mPathNodeIds.peek(), uri);
    }

    /**
     * Copying is allowed only between nodes with the same crypto state as read by isNodeEncrypted:
     * two encrypted or two unencrypted pass, and a mixed pair shows the not-allowed error. A node
     * missing from the provider counts as unencrypted. The selection is cleared only when a
     * request is sent.
     */
    private void handlePickCopyTarget(long targetNodeId) {
        // check if source and target are both encrypted or unencrypted
        boolean sameEncryption = isNodeEncrypted(mPathNodeIds.peek()) == isNodeEncrypted(targetNodeId);

        if (sameEncryption) {
            // execute nodes copy
            executeNodeCopy(targetNodeId, mSelectedNodeIds);

            // uncheck items
            uncheckItems();
        } else {
            // show error
            showErrorDialog(getString(R.string.title_error), getString(PelladexResponseCode.CRYPTO_COPY_MOVE_NOT_ALLOWED.getTextResId()));
        }
    }

    /**
     * Same crypto check as copy. The move request also carries the current folder as the source.
     */
    private void handlePickMoveTarget(long targetNodeId) {
        // check if source and target are both encrypted or unencrypted
        boolean sameEncryption = isNodeEncrypted(mPathNodeIds.peek()) == isNodeEncrypted(targetNodeId);

        if (sameEncryption) {
            // execute nodes move
            executeNodeMove(mPathNodeIds.peek(), targetNodeId, mSelectedNodeIds);

            // uncheck items
            uncheckItems();
        } else {
            // show error
            showErrorDialog(getString(R.string.title_error), getString(PelladexResponseCode.CRYPTO_COPY_MOVE_NOT_ALLOWED.getTextResId()));
        }
    }

    /**
     * Reads column 1 of the basic projection as the node type and compares it to "room". It
     * returns false when the cursor is null or empty, and the cursor is closed on every path.
     */
    private boolean isNodeARoom(long nodeId) {
        // initialize local variables
        boolean isRoom = false;

        // get content resolver
        ContentResolver resolver = getContentResolver();

        // get node type from content provider
        Cursor cursor = resolver.query(PelladexProviderContract.Nodes.buildUri(nodeId), PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            isRoom = cursor.getString(1).equals("room");
        }
        if (cursor != null) {
            cursor.close();
        }
        return isRoom;
    }

    /**
     * Column 9 of the basic projection holds the crypto state. Any value above 0 counts as
     * encrypted; 0, a negative value or a missing row counts as not encrypted.
     */
    private boolean isNodeEncrypted(long nodeId) {
        // initialize local variables
        boolean isEncrypted = false;

        // get content resolver
        ContentResolver resolver = getContentResolver();

        // get node encryption status from content provider
        Cursor cursor = resolver.query(PelladexProviderContract.Nodes.buildUri(nodeId), PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            int cryptoState = cursor.getInt(9);
            if (cryptoState > 0) {
                isEncrypted = true;
            } else {
                isEncrypted = false;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return isEncrypted;
    }

    /**
     * The root id gets a fixed title without a query. Other nodes use column 2 as their name, and
     * a node no longer found in the provider gets the 'gone' title.
     */
    private void updateTitle(long nodeId) {
        if (nodeId == PelladexConstants.NodeIds.ROOT) {
            mToolbar.setTitle(R.string.activity_title_node_root);
        } else {
            // get content resolver
            ContentResolver resolver = getContentResolver();

            // get node name from content provider
            Cursor cursor = resolver.query(PelladexProviderContract.Nodes.buildUri(nodeId), PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                mToolbar.setTitle(cursor.getString(2));
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                mToolbar.setTitle(R.string.activity_title_node_gone);
            }
        }
    }

    /**
     * DOCUMENT, IMAGE, AUDIO and VIDEO map to their menu labels. NONE, or any other value, leaves
     * filter null, and that hides the status bar.
     */
    private void updateFileFilterText(PelladexConstants.FileFilter fileFilter) {
        // get filter name
        String filter = null;
        switch (fileFilter) {
            case DOCUMENT:
                filter = getString(R.string.action_menu_filter_document);
                break;
            case IMAGE:
                filter = getString(R.string.action_menu_filter_image);
                break;
            case AUDIO:
                filter = getString(R.string.action_menu_filter_audio);
                break;
            case VIDEO:
                filter = getString(R.string.action_menu_filter_video);
                break;
        }

        // check if filter is active
        if (filter != null) {
            mFilterContainer.setVisibility(View.VISIBLE);
            // The label is inserted into the subtitle's format string.
            mFilterTextView.setText(getString(R.string.activity_subtitle_filter_active, filter));
        } else {
            mFilterContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same column-9 test as isNodeEncrypted. The banner shows only when the folder is
     * encrypted and the application holds no encryption password; for unencrypted or missing nodes
     * it is hidden.
     */
    private void updateEncryptionInfo(long nodeId) {
        // get content resolver
        ContentResolver resolver = getContentResolver();

        // get info for current node
        Cursor cursor = resolver.query(PelladexProviderContract.Nodes.buildUri(nodeId), PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);

        boolean isEncrypted = false;
        if (cursor != null && cursor.moveToNext()) {
            int cryptoState = cursor.getInt(9);
            if (cryptoState > 0) {
                isEncrypted = true;
            } else {
                isEncrypted = false;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // show/hide encryption info
        boolean showEncryptionInfo = isEncrypted && mApplication.getEncryptionPassword() == null;
        mEncryptionInfoContainer.setVisibility(showEncryptionInfo ? View.VISIBLE : View.GONE);
    }

    /**
     * Replays PlayerService.getLastEvent through handlePlayerEvents, so the overlay reflects
     * playback changes made while no receiver was registered. A null event hides the overlay.
     */
    private void updateAudioPlayerOverlay() {
        handlePlayerEvents(PlayerService.getLastEvent());
    }

    /**
     * Runs only while a download is tracked. Column 2 of the downloads row is its state. States
     * from CREATED to RUNNING keep the dialog; anything outside that range dismisses it and clears
     * the id without opening the file. A missing row leaves the state at 0, which is compared the
     * same way.
     */
    private void updateDownloadDialog() {
        if (mDownloadNodeId != 0L) {
            // get content resolver
            ContentResolver resolver = getContentResolver();

            // get state from content provider
            int state = 0;
            Cursor cursor = resolver.query(PelladexProviderContract.Downloads.buildUri(mDownloadNodeId), PelladexProviderContract.Downloads.PROJECTION_ALL, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                state = cursor.getInt(2);
            }
            if (cursor != null) {
                cursor.close();
            }

            // download is no longer created, started or running
            if (state < PelladexConstants.DownloadStatus.CREATED || state > PelladexConstants.DownloadStatus.RUNNING) {
                // dismiss dialog
                if (mDownloadDialogFragment != null && mDownloadDialogFragment.isAdded()) {
                    mDownloadDialogFragment.dismiss();
                }
                mDownloadNodeId = 0L;
            }
        }
    }

    /**
     * Walks the batch's rows in _id order, keeping the name (column 4), state (column 6) and code
     * (column 9) of each row. A FAILED row stops the walk, so its values are reported. Example:
     * FINISHED, FAILED, RUNNING stops at the second row and shows its error. FINISHED, FINISHED
     * only dismisses, and FINISHED, RUNNING keeps the dialog open.
     */
    private void updateUploadDialog() {
        if (mUploadBatchId != 0) {
            // get content resolver
            ContentResolver resolver = getContentResolver();

            // initialize local variables
            String filename = "";
            int state = 0;
            PelladexResponseCode responseCode = PelladexResponseCode.UNKNOWN;

            // get state from content provider
            Cursor cursor = resolver.query(PelladexProviderContract.Uploads.CONTENT_URI, PelladexProviderContract.Uploads.PROJECTION_ALL, "batch_id = ?", new String[]{ Integer.toString(mUploadBatchId) }, "_id ASC", null);
            while (cursor != null && cursor.moveToNext()) {
                // store filename
                filename = cursor.getString(4);

                // check state
                state = cursor.getInt(6);

                // get response code
                responseCode = PelladexResponseCode.getErrorCode(cursor.getInt(9));

                // check if error; a finished file is followed by the batch's next one
                if (state == PelladexConstants.UploadStatus.FAILED) {
                    break;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            // finished, canceled or error
            if (state == PelladexConstants.UploadStatus.CANCELED || state == PelladexConstants.UploadStatus.FINISHED
                    || state == PelladexConstants.UploadStatus.FAILED) {
                // dismiss dialog
                if (mUploadDialogFragment != null && mUploadDialogFragment.isAdded()) {
                    mUploadDialogFragment.dismiss();
                }
                mUploadBatchId = 0;
            }
            // A failure dismisses the dialog in the step above and also opens the upload error
            // dialog, with the failed file's name formatted into the code's text.
            if (state == PelladexConstants.UploadStatus.FAILED) {
                // show error dialog
                showErrorDialog(getString(R.string.title_error_upload), getString(responseCode.getTextResId(), filename));
            }
        }
    }

    /**
     * Returns the currently set layout type.
     * @return {@see LayoutType} LayoutType
     */
    public PelladexConstants.LayoutType getLayoutType() {
        return mLayoutType;
    }

    /**
     * Returns the currently set sort method.
     * @return {@see SortMethod} SortMethod
     */
    public PelladexConstants.SortMethod getSortMethod() {
        return mSortMethod;
    }

    /**
     * Returns the currently set file filter.
     * @return {@see FileFilter} FileFilter
     */
    public PelladexConstants.FileFilter getFileFilter() { return mFileFilter; }

    /**
     * Registers a fragment for callbacks to update layouts in it.
     * @param callback Fragment to register
     */
    public void registerCallback(DirectoryFragment callback) {
        // Fragments in this list receive layout, sort and filter changes through
        // updateNodesLayout, updateSortMethod and updateFileFilter. Adding the same fragment twice
        // is not prevented.
        mDirectoryFragments.add(callback);
    }

    /**
     * Unregisters a fragment for callbacks to update layouts in it.
     * @param callback Fragment to unregister
     */
    public void unregisterCallback(DirectoryFragment callback) {
        // Removes one occurrence of the fragment; a fragment that was never registered is simply
        // not found.
        mDirectoryFragments.remove(callback);
    }

    /**
     * Enables or disables the swipe refresh view.
     * @param enable New state of swipe refresh view
     */
    public void setRefreshEnabled(boolean enable) {
        mRefreshContainer.setEnabled(enable);
    }

    /**
     * Uncheck items (i.e. after copy, move or delete).
     */
    private void uncheckItems() {
        // get directory fragment
        ListFragment listFragment = (ListFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DIRECTORY);

        // uncheck items
        listFragment.uncheckItems();
    }

    /**
     * The actions listed here must match the cases in mReceiver's onReceive. An action left out of
     * the filter is never delivered.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        //add auth intent action
        filter.addAction("de.ima.sharev4.event.AUTH_FAILED");
        //add node intent actions
        filter.addAction("de.ima.sharev4.event.NODES_COPIED");
        filter.addAction("de.ima.sharev4.event.NODES_MOVED");
        filter.addAction("de.ima.sharev4.event.SHARE_CREATED");
        filter.addAction("de.ima.sharev4.event.UPDATE_FAILED");
        filter.addAction("de.ima.sharev4.event.NODE_FETCH_FAILED");
        // add download actions
        filter.addAction("de.ima.sharev4.event.DOWNLOAD_STARTED");
        filter.addAction("de.ima.sharev4.event.DOWNLOAD_PROGRESS");
        filter.addAction("de.ima.sharev4.event.DOWNLOAD_FINISHED");
        filter.addAction("de.ima.sharev4.event.DOWNLOAD_CANCELED");
        filter.addAction("de.ima.sharev4.event.DOWNLOAD_FAILED");
        // add upload actions
        filter.addAction("de.ima.sharev4.event.UPLOAD_STARTED");
        filter.addAction("de.ima.sharev4.event.UPLOAD_PROGRESS");
        filter.addAction("de.ima.sharev4.event.UPLOAD_FINISHED");
        filter.addAction("de.ima.sharev4.event.UPLOAD_CANCELED");
        filter.addAction("de.ima.sharev4.event.UPLOAD_FAILED");
        // player intent actions
        filter.addAction("de.ima.sharev4.event.START");
        filter.addAction("de.ima.sharev4.event.PAUSE");
        filter.addAction("de.ima.sharev4.event.DOWNLOAD");
        filter.addAction("de.ima.sharev4.event.STOP");
        filter.addAction("de.ima.sharev4.event.META_DATA");
        filter.addAction("de.ima.sharev4.event.FAILED");

        // Setting the flag lets unregisterReceiver in onStop know that there is something to
        // remove.
        registerReceiver(mReceiver, filter);
        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Called when navigation item is selected.
     * @param item Item selected
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returns false only when the drawer view is missing. Help opens the URL from resources
        // through ACTION_VIEW, and logout asks for confirmation first. Settings closes the drawer
        // before starting SettingsActivity, and any other item only closes the drawer.
        boolean handled = true;

        // get container
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.container_drawer);

        if (drawer == null) {
            handled = false;
        } else {
            int id = item.getItemId();

            switch (id) {
                case R.id.nav_help_feedback:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.nav_help_feedback_url)));
                    startActivity(intent);
                    break;
                case R.id.nav_logout:
                    // The third argument is true here and false for the dialog opened on an auth
                    // failure in the receiver.
                    LogoutDialogFragment.newInstance(R.string.title_logout, R.string.message_q_logout, true).show(getSupportFragmentManager(), FRAGMENT_TAG_LOGOUT);
                    break;
                case R.id.nav_settings:
                    // close drawer
                    drawer.closeDrawer(GravityCompat.START);
                    // start settings menu
                    startActivity(new Intent(DirectoryActivity.this, SettingsActivity.class));
                    break;
                default:
                    // close drawer
                    drawer.closeDrawer(GravityCompat.START);
                    break;
            }
        }

        return handled;
    }

    /**
     * Creates options menu.
     * @param menu Menu to create
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu
        getMenuInflater().inflate(R.menu.activity_directory_action, menu);

        // get menu item for layout
        MenuItem layoutItem = menu.findItem(R.id.action_change_layout);

        // init layout icon
        int drawableId = mLayoutType == PelladexConstants.LayoutType.LIST ? R.drawable.ic_view_grid_white_24dp : R.drawable.ic_view_list_white_24dp;
        // The icon and title show the layout a tap switches to: in LIST mode the grid icon and
        // grid text, in GRID mode the list ones. handleLayoutItemSelected uses the same mapping.
        int textId = mLayoutType == PelladexConstants.LayoutType.LIST ? R.string.action_change_layout_grid : R.string.action_change_layout_list;

        layoutItem.setIcon(drawableId);
        layoutItem.setTitle(textId);

        // get menu item for sort methods
        MenuItem sortItem;
        // The items matching the current sort method and file filter are shown checked. Values not
        // matched by a case fall back to name sort and to no filter.
        switch(mSortMethod) {
            case NAME:
                sortItem = menu.findItem(R.id.action_sort_name);
                break;
            case LAST_MODIFIED:
                sortItem = menu.findItem(R.id.action_sort_last_modified);
                break;
            case SIZE_USED:
                sortItem = menu.findItem(R.id.action_sort_size);
                break;
            case EXTENSION:
                sortItem = menu.findItem(R.id.action_sort_extension);
                break;
            default:
                sortItem = menu.findItem(R.id.action_sort_name);
                break;
        }
        if (sortItem != null) {
            sortItem.setChecked(true);
        }

        // get menu item for file filters
        MenuItem filterItem;
        switch(mFileFilter) {
            case DOCUMENT:
                filterItem = menu.findItem(R.id.action_filter_text);
                break;
            case IMAGE:
                filterItem = menu.findItem(R.id.action_filter_image);
                break;
            case AUDIO:
                filterItem = menu.findItem(R.id.action_filter_audio);
                break;
            case VIDEO:
                filterItem = menu.findItem(R.id.action_filter_video);
                break;
            case NONE:
                filterItem = menu.findItem(R.id.action_filter_none);
                break;
            default:
                filterItem = menu.findItem(R.id.action_filter_none);
                break;
        }
        if (filterItem != null) {
            filterItem.setChecked(true);
        }

        return true;
    }

    /**
     * Handles clicks on options menu.
     * @param item Item selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();

        // Every item named here is handled and returns true; other ids go to super.
        switch (id) {
            //action bar item clicks
            case R.id.action_change_layout:
                handleLayoutItemSelected(item);
                handled = true;
                break;
            case R.id.action_search:
                startSearch(mPathNodeIds.peek());
                handled = true;
                break;
            //sort and filter item clicks
            case R.id.action_sort_name:
                handleSortItemSelected(item, PelladexConstants.SortMethod.NAME);
                handled = true;
                break;
            case R.id.action_sort_last_modified:
                handleSortItemSelected(item, PelladexConstants.SortMethod.LAST_MODIFIED);
                handled = true;
                break;
            case R.id.action_sort_size:
                handleSortItemSelected(item, PelladexConstants.SortMethod.SIZE_USED);
                handled = true;
                break;
            case R.id.action_sort_extension:
                handleSortItemSelected(item, PelladexConstants.SortMethod.EXTENSION);
                handled = true;
                break;
            case R.id.action_filter_text:
                handleFilterItemSelected(item, PelladexConstants.FileFilter.DOCUMENT);
                handled = true;
                break;
            case R.id.action_filter_image:
                handleFilterItemSelected(item, PelladexConstants.FileFilter.IMAGE);
                handled = true;
                break;
            case R.id.action_filter_audio:
                handleFilterItemSelected(item, PelladexConstants.FileFilter.AUDIO);
                handled = true;
                break;
            case R.id.action_filter_video:
                handleFilterItemSelected(item, PelladexConstants.FileFilter.VIDEO);
                handled = true;
                break;
            case R.id.action_filter_none:
                handleFilterItemSelected(item, PelladexConstants.FileFilter.NONE);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Flips between LIST and GRID, then updates the tapped item so it offers the opposite layout
     * again. The registered fragments are told the new layout, and the choice is saved in
     * settings.
     */
    private void handleLayoutItemSelected(MenuItem item) {
        // toggle between list and grid layout
        mLayoutType = mLayoutType == PelladexConstants.LayoutType.LIST ? PelladexConstants.LayoutType.GRID : PelladexConstants.LayoutType.LIST;

        // update layout item
        int drawableId = mLayoutType == PelladexConstants.LayoutType.LIST ? R.drawable.ic_view_grid_white_24dp : R.drawable.ic_view_list_white_24dp;
        int textId = mLayoutType == PelladexConstants.LayoutType.LIST ? R.string.action_change_layout_grid : R.string.action_change_layout_list;

        item.setIcon(drawableId);
        item.setTitle(textId);

        // update nodes adapter
        updateNodesLayout(mLayoutType);

        // update settings
        mApplication.getSettings().setLayoutType(mLayoutType);
    }

    /**
     * Sort and filter choices go to the application's globals, while the layout goes to settings.
     * onCreate and onRestart read each value back from the same place.
     */
    private void handleSortItemSelected(MenuItem item, PelladexConstants.SortMethod sortMethod) {
        mSortMethod = sortMethod;

        // update menu item
        item.setChecked(true);

        // update nodes adapter
        updateSortMethod(mSortMethod);

        // update globals
        mApplication.getGlobals().setSortMethod(mSortMethod);
    }

    /**
     * Also called from the filter status icon with the 'none' item. The status bar is updated
     * before the fragments, so it always names the active filter.
     */
    private void handleFilterItemSelected(MenuItem item, PelladexConstants.FileFilter fileFilter) {
        mFileFilter = fileFilter;

        // update menu item
        item.setChecked(true);

        // update file filter status text
        updateFileFilterText(mFileFilter);

        // update nodes adapter
        updateFileFilter(mFileFilter);

        // update globals
        mApplication.getGlobals().setFileFilter(mFileFilter);
    }

    /**
     * Called when directory layout is refreshed.
     */
    public void handleRefreshNode(final long nodeId) {
        // execute node fetch
        executeNodeFetch(nodeId);

        // refreshing disabled after timeout
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The spinner stops after a fixed 1000 ms, whether or not the fetch has finished.
                mRefreshContainer.setRefreshing(false);
            }
        }, 1000L);
    }

    /**
     * Handles Player Events.
     */
    private void handlePlayerEvents(Intent intent) {
        // A null intent hides the overlay. updateAudioPlayerOverlay passes whatever
        // PlayerService.getLastEvent returns here.
        if(intent == null) {
            mAudioPlayerOverlay.setVisibility(View.GONE);
        }else {
            Log.d(LOG_TAG, "handle Player Event " + intent.getAction());

            PelladexResponseCode responseCode = PelladexResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));
            final String title = intent.getStringExtra("TITLE");

            // START shows the overlay with the pause icon, PAUSE with the play icon, and STOP
            // hides it. META_DATA only changes the title. DOWNLOAD swaps the play button for an
            // indeterminate spinner, and FAILED restores the button and shows the error text in a
            // snackbar.
            switch (intent.getAction()) {
                case "de.ima.sharev4.event.START":
                    // hide spinner
                    mAudioProgress.setVisibility(View.GONE);
                    // show play button
                    mPlayButton.setVisibility(View.VISIBLE);
                    // show player
                    mAudioPlayerOverlay.setVisibility(View.VISIBLE);
                    // show pause icon
                    mPlayButton.setTag(R.drawable.ic_pause_black_24dp);
                    mPlayButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    // show title
                    mAudioText.setText(title);
                    break;
                case "de.ima.sharev4.event.PAUSE":
                    // show player
                    mAudioPlayerOverlay.setVisibility(View.VISIBLE);
                    // show play icon
                    mPlayButton.setTag(R.drawable.ic_play_arrow_black_24dp);
                    mPlayButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    // show title
                    mAudioText.setText(title);
                    break;
                case "de.ima.sharev4.event.STOP":
                    // hide player
                    mAudioPlayerOverlay.setVisibility(View.GONE);
                    break;
                case "de.ima.sharev4.event.META_DATA":
                    // show title
                    mAudioText.setText(title);
                    break;
                case "de.ima.sharev4.event.DOWNLOAD":
                    // hide play button
                    mPlayButton.setVisibility(View.INVISIBLE);
                    // show spinner
                    mAudioProgress.setIndeterminate(true);
                    mAudioProgress.setVisibility(View.VISIBLE);
                    // show player
                    mAudioPlayerOverlay.setVisibility(View.VISIBLE);
                    // show title
                    mAudioText.setText("Loading File: " + title);
                    break;
                case "de.ima.sharev4.event.FAILED":
                    // hide spinner
                    mAudioProgress.setVisibility(View.GONE);
                    // show play button
                    mPlayButton.setVisibility(View.VISIBLE);

                    // show error
                    if (responseCode != null) {
                        showError(getString(responseCode.getTextResId()));
                    }
                    break;
            }



        }
    }


    /**
     * Called when app update needed if check for updates succeeded.
     */
    @Override
    public void onAppUpdateNeeded() {
        // show app update fragment
        if (mAppUpdateDialogFragment == null) {
            // The update dialog is created once and reused. It is shown only when not already
            // attached, so repeated update callbacks do not stack dialogs.
            mAppUpdateDialogFragment = AppUpdateDialogFragment.newInstance();
        }
        if (!mAppUpdateDialogFragment.isAdded()) {
            mAppUpdateDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_APP_UPDATE);
        }
    }

    /**
     * Called when directory changed.
     * @param nodeId Changed node id
     */
    public void onDirectoryChanged(long nodeId) {
        // push node ids
        mPathNodeIds.push(nodeId);

        // create directory fragment for selected node
        Bundle args = new Bundle();
        // The new folder has already been pushed before any method reads the top. The content
        // fragment is replaced with a back stack entry, so back returns to the parent and
        // onBackPressed pops the path to match.
        args.putLong("node_id", nodeId);

        DirectoryFragment fragment = new DirectoryFragment();
        fragment.setArguments(args);

        // replace current directory fragment and put changed one to back stack
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_content, fragment, FRAGMENT_TAG_DIRECTORY)
                .addToBackStack(null)
                .commit();

        // update title
        updateTitle(nodeId);

        // update encryption info
        updateEncryptionInfo(nodeId);

        // update node
        executeNodeFetch(nodeId);
    }

    /**
     * Called when a file within a directory is clicked.
     * @param nodeId Clicked node id
     */
    public void onFileClicked(long nodeId) {
        // check if download is unfinished
        if (!checkIsDownloadCompleted(nodeId)) {
            // set download node id
            mDownloadNodeId = nodeId;

            // show download fragment
            mDownloadDialogFragment = DownloadDialogFragment.newInstance();
            // Any download state other than FINISHED, including no row at all, starts a new
            // download with the progress dialog. The id is stored first, so the FINISHED broadcast
            // opens this node.
            mDownloadDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_DOWNLOAD);

            // execute file download
            executeFileDownload(nodeId);
        } else {
            // try file display
            openFile(nodeId);
        }
    }

    /**
     * Called when a image within a directory is clicked.
     * @param nodeId Clicked node id
     */
    public void onImageClicked(long nodeId) {
        // Image and audio viewers get the current folder as parent next to the clicked node; the
        // video player gets only the node.
        openImage(mPathNodeIds.peek(), nodeId);
    }

    /**
     * Called when a audio within a directory is clicked.
     * @param nodeId Clicked node id
     */
    public void onAudioClicked(long nodeId) { playAudio(mPathNodeIds.peek(), nodeId); }

    /**
     * Called when a video within a directory is clicked.
     * @param nodeId Clicked node id
     */
    public void onVideoClicked(long nodeId) { playVideo(nodeId); }

    /**
     * Called when a file should be edited.
     * @param nodeId Node id to edit
     */
    public void onNodeEdit(long nodeId) {
        // Stores the node for the dialog's OK callback, then reads its type, name and extension
        // from columns 1 to 3. A node missing from the provider opens no dialog.
        Log.d(LOG_TAG, "onNodeEdit: " + nodeId);

        // store selected node id
        mSelectedNodeId = nodeId;

        // get content resolver
        ContentResolver resolver = getContentResolver();

        // get node from content provider
        Cursor cursor = resolver.query(PelladexProviderContract.Nodes.buildUri(nodeId), PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            // get details from cursor
            String nodeType = cursor.getString(1);
            String nodeName = cursor.getString(2);
            String nodeExtension = cursor.getString(3);

            cursor.close();

            // check node type
            String name = nodeExtension != null ? nodeName + "." + nodeExtension : nodeName;

            DialogFragment fragment;
            Bundle args = new Bundle();
            // The type chooses the room, folder or file dialog, and each gets the name with its
            // extension when one exists: name report and extension pdf give report.pdf. Any other
            // type throws IllegalStateException.
            switch (nodeType) {
                case "room":
                        args.putString("name", name);
                        fragment = new EditRoomDialogFragment();
                    break;
                case "folder":
                        args.putString("name", name);
                        fragment = new RenameFolderDialogFragment();
                    break;
                case "file":
                    args.putString("name", name);
                    fragment = new EditFileDialogFragment();
                    break;
                default:
                    throw new IllegalStateException("Invalid node type!");
            }
            fragment.setArguments(args);
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_EDIT);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Called when nodes shall be copied.
     * @param nodeIds Nodes to copy
     */
    public void onNodeCopy(long[] nodeIds) {
        // store selected node ids
        mSelectedNodeIds = nodeIds;
        // start picker for copy target
        Intent intent = new Intent(this, PickerActivity.class);
        // The copy picker receives only a title and an icon. The move picker below also receives
        // the source folder and the ids being moved.
        intent.putExtra("title_text_id", R.string.activity_title_node_copy);
        intent.putExtra("action_drawable_id", R.drawable.ic_copy_white_24dp);
        startActivityForResult(intent, REQUEST_CODE_PICK_COPY_TARGET);
    }

    /**
     * Called when nodes shall be moved.
     * @param nodeIds Nodes to move
     */
    public void onNodeMove(long[] nodeIds) {
        // store selected node ids
        mSelectedNodeIds = nodeIds;
        // start picker for move target
        Intent intent = new Intent(this, PickerActivity.class);
        intent.putExtra("title_text_id", R.string.activity_title_node_move);
        intent.putExtra("action_drawable_id", R.drawable.ic_move_white_24dp);
        // add current node as source node
        intent.putExtra("source_node_id", mPathNodeIds.peek());
        // add moved node ids
        intent.putExtra("node_ids", nodeIds);
        // The picker's result comes back in onActivityResult under the move code, and
        // mSelectedNodeIds, stored first, is what gets moved.
        startActivityForResult(intent, REQUEST_CODE_PICK_MOVE_TARGET);
    }

    /**
     * Called when nodes shall be deleted.
     * @param nodeIds Nodes to delete
     */
    public void onNodeDelete(long[] nodeIds) {
        // store selected node ids
        mSelectedNodeIds = nodeIds;
        // show confirmation dialog
        DeleteDialogFragment fragment = new DeleteDialogFragment();
        // The confirmation dialog gets no arguments. onDeleteDialogOk deletes mSelectedNodeIds,
        // which is stored before the dialog is shown.
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_DELETE);
    }

    /**
     * Called when individual node should be shared.
     * @param nodeId Node id to share
     */
    public void onNodeShare(long nodeId) {
        Log.d(LOG_TAG, "onNodeShare: " + nodeId);

        // store selected node id
        mSelectedNodeId = nodeId;

        // show create download share dialog
        CreateDownloadShareDialogFragment fragment = new CreateDownloadShareDialogFragment();
        // The dialog's create callback shares mSelectedNodeId. The link is built later in
        // shareLink, when the SHARE_CREATED broadcast arrives with the access key.
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE_DOWNLOAD_SHARE);
    }

    /**
     * Called when details of an individual node should be shown.
     * @param nodeId Node id to show
     */
    public void onNodeShowInfo(long nodeId) {
        Log.d(LOG_TAG, "onNodeShowInfo: " + nodeId);

        // get content resolver
        ContentResolver resolver = getContentResolver();

        // get node from content provider
        Cursor cursor = resolver.query(PelladexProviderContract.Nodes.buildUri(nodeId), PelladexProviderContract.Nodes.PROJECTION_ALL, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            // create info dialog
            Bundle args = new Bundle();
            // NodeAdapter column constants are mixed with fixed indexes of the full projection: 9
            // for path, 11 and 12 for creation, 14 for the changer and 16 for notes. All values
            // are copied before the cursor closes.
            args.putString("type", cursor.getString(NodeAdapter.COLUMN_TYPE));
            args.putString("name", cursor.getString(NodeAdapter.COLUMN_NAME));
            args.putString("extension", cursor.getString(NodeAdapter.COLUMN_EXTENSION));
            args.putString("path", cursor.getString(9));
            args.putLong("size", cursor.getLong(NodeAdapter.COLUMN_SIZE));
            args.putInt("file_class", cursor.getInt(NodeAdapter.COLUMN_CLASSIFICATION));
            args.putString("created_at", cursor.getString(11));
            args.putString("created_by", cursor.getString(12));
            args.putString("changed_at", cursor.getString(NodeAdapter.COLUMN_CHANGED_AT));
            args.putString("changed_by", cursor.getString(14));
            args.putString("notes", cursor.getString(16));
            cursor.close();

            NodeDetailsDialogFragment fragment = new NodeDetailsDialogFragment();
            fragment.setArguments(args);
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_NODE_DETAILS);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Called when a room shall be created within current folder.
     */
    @Override
    public void onCreateRoom() {
        CreateRoomDialogFragment fragment = new CreateRoomDialogFragment();
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE_ROOM);
    }

    /**
     * Called when a folder shall be created within current folder.
     */
    @Override
    public void onCreateFolder() {
        CreateFolderDialogFragment fragment = new CreateFolderDialogFragment();
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CREATE_FOLDER);
    }

    /**
     * Called when a file shall be uploaded within current folder.
     */
    @Override
    public void onUploadFile() {
        // check READ_EXTERNAL storage permission
        if (!mApplication.hasReadExternalStoragePermission()) {
            // request permission for API level 23+
            new Thread(new Runnable() {
                public void run() {
                    // The runtime request is made only on API 23 and above. Its answer arrives in
                    // onRequestPermissionsResult, which opens the picker when permission is
                    // granted.
                    if (Build.VERSION.SDK_INT >= 23) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_GRANT_PHOTO_UPLOAD_PERMISSIONS);
                    }
                }
            }).start();
        } else {
            onChooseUploadFile();
        }
    }

    /**
     * Accepts any openable content type. From API 18 the picker may return several items as
     * ClipData, which onActivityResult unpacks.
     */
    private void onChooseUploadFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // multiple data clip
        if (Build.VERSION.SDK_INT >= 18)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
    }

    /**
     * Called when a photo shall be uploaded within current folder.
     */
    @Override
    public void onUploadPhoto() {
        // Photos and videos use ACTION_PICK with an image or video type under the same request
        // code, so their results take the same path as file picks.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // multiple data clip
        if (Build.VERSION.SDK_INT >= 18)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE_VIDEO);
    }

    /**
     * Called when a video shall be uploaded within current folder.
     */
    @Override
    public void onUploadVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        // multiple data clip
        if (Build.VERSION.SDK_INT >= 18)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE_VIDEO);
    }

    /**
     * Called when a camera photo shall be uploaded within current folder.
     */
    @Override
    public void onTakePhoto() {
        // create photo file with unique timestamp
        File photoFile;
        // The timestamp is only a prefix: createTempFile adds more characters and the .jpg suffix,
        // so the real name is read back from the file. If creation fails, for example when the
        // uploads folder does not exist, the error is logged and the camera never starts.
        try {
            // set file name
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
            String name = sdf.format(new Date());

            // get folder
            File storageDir = new File(getFilesDir().getAbsolutePath() + "/uploads");

            // create file
            photoFile = File.createTempFile(name, ".jpg", storageDir);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Creation of camera temp file failed! ('" + e.getMessage() + "')");
            return;
        }

        // use photo file for capture request
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // store take photo name
        mTakePhotoName = photoFile.getName();

        // preprocess file uri
        Uri uri = FilesProviderContract.Uploads.buildUri(mTakePhotoName);

        // The camera writes to the provider URI built for that name. The name is kept in
        // mTakePhotoName so handleTakePhoto can rebuild the URI after the result, even if the
        // activity was recreated.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // When no activity can take the capture intent, an error dialog is shown and no result
        // will arrive.
        if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
            Log.e(LOG_TAG, "Could not find a camera application!");
            showErrorDialog(getString(R.string.title_error), getString(R.string.message_e_unknown_application));
        } else {
            startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
        }
    }

    /**
     * Called when creation of room should start.
     * @param name Name of room to create
     */
    @Override
    public void onCreateRoomDialogCreate(String name) {
        // New rooms and folders are created under the folder on top of the path stack.
        executeRoomCreation(mPathNodeIds.peek(), name);
    }

    /**
     * Called when creation of room should stop.
     */
    @Override
    public void onCreateRoomDialogCancel() {
        // do nothing
    }

    /**
     * Called when creation of folder should start.
     * @param name Name of folder to create
     */
    @Override
    public void onCreateFolderDialogCreate(String name) {
        executeFolderCreation(mPathNodeIds.peek(), name);
    }

    /**
     * Called when creation of folder should stop.
     */
    @Override
    public void onCreateFolderDialogCancel() {
        // do nothing
    }

    /**
     * Called when download dialog should stop.
     */
    @Override
    public void onDownloadDialogCancel() {
        // Cancels the tracked download; the CANCELED broadcast then dismisses the dialog and
        // clears the id.
        cancelFileDownload(mDownloadNodeId);
    }

    /**
     * Called when upload dialog should stop.
     */
    @Override
    public void onUploadDialogCancel() {
        // Cancels the tracked batch; the UPLOAD_CANCELED broadcast then dismisses the dialog,
        // clears the id and names the file in a snackbar.
        cancelFileUpload(mUploadBatchId);
    }

    /**
     * Called when editing of room should start (OK).
     * @param name Name of room to edit
     */
    @Override
    public void onEditRoomDialogOk(String name) {
        Log.d(LOG_TAG, "onEditRoomDialogOk");
        // Edit confirmations act on mSelectedNodeId, stored by onNodeEdit, and then clear the list
        // selection.
        executeRoomUpdate(mSelectedNodeId, name);
        uncheckItems();
    }

    /**
     * Called when editing of room should stop (Cancel).
     */
    @Override
    public void onEditRoomDialogCancel() {
        // do nothing
    }

    /**
     * Called when renaming of folder should start (OK).
     * @param name Name of folder to rename
     */
    @Override
    public void onRenameFolderDialogOk(String name) {
        Log.d(LOG_TAG, "onRenameFolderDialogOk");
        executeFolderUpdate(mSelectedNodeId, name);
        uncheckItems();
    }

    /**
     * Called when renaming of folder should stop (Cancel).
     */
    @Override
    public void onRenameFolderDialogCancel() {
        // do nothing
    }

    /**
     * Called when editing of file should start (OK).
     * @param name Name of file to edit
     */
    @Override
    public void onEditFileDialogOk(String name) {
        Log.d(LOG_TAG, "onEditFileDialogOk");
        executeFileUpdate(mSelectedNodeId, name);
        uncheckItems();
    }

    /**
     * Called when editing of file should stop (Cancel).
     */
    @Override
    public void onEditFileDialogCancel() {
        // do nothing
    }

    /**
     * Called when deletion of node(s) should start (OK).
     */
    @Override
    public void onDeleteDialogOk() {
        Log.d(LOG_TAG, "onDeleteDialogOk");
        executeNodeDeletion(mSelectedNodeIds);
        uncheckItems();
    }

    /**
     * Called when deletion of node(s) should stop (Cancel).
     */
    @Override
    public void onDeleteDialogCancel() {
        // do nothing
    }

    /**
     * Called when share link creation should start (OK).
     */
    @Override
    public void onCreateDownloadShareDialogCreate() {
        Log.d(LOG_TAG, "onCreateDownloadShareDialogCreate");
        executeNodeShare(mSelectedNodeId);
        uncheckItems();
    }

    /**
     * Called when share link creation should stop (Cancel).
     */
    @Override
    public void onCreateDownloadShareDialogCancel() {
        // do nothing
    }

    /**
     * Called when logout should start (OK).
     */
    @Override
    public void onLogoutDialogOk() {
        executeLogout();
    }

    /**
     * Called when logout should stop (Cancel).
     */
    @Override
    public void onLogoutDialogCancel() {
        // do nothing
    }

    /**
     * Called when error dialog is dismissed.
     * @param fragmentTag Fragment tag
     */
    @Override
    public void onErrorDialogOk(String fragmentTag) {}

    /**
     * Called when update dialog should start (Update).
     */
    @Override
    public void onUpdateDialogUpdate() {
        openPlayStore();
    }

    /**
     * Called when update dialog should stop (Cancel).
     */
    @Override
    public void onUpdateDialogCancel() {
        // do nothing
    }

    /**
     * Starts the logout task, then opens StartActivity and finishes this activity without waiting
     * for the task to finish.
     */
    private void executeLogout() {
        new LogoutTask(mApplication).execute();

        startActivity(new Intent(this, StartActivity.class));
        finish();
    }

    /**
     * Starts a fetch of the node's children with thumbnails, then a general sync. Both are
     * startService calls, so this method returns at once; failures come back as NODE_FETCH_FAILED
     * broadcasts.
     */
    private void executeNodeFetch(long nodeId) {
        // create an intent, add the data for the various nodes to process to it and pass it to the service
        Intent fetchIntent = new Intent(this, NodeFetchService.class);
        fetchIntent.setAction("de.ima.sharev4.action.FETCH_CHILDREN");
        fetchIntent.putExtra("NODE_ID", nodeId);
        fetchIntent.putExtra("CREATE_THUMBNAILS", true);

        startService(fetchIntent);

        // sync update for fetched nodes
        Intent syncIntent = new Intent(this, NodeSyncService.class);
        syncIntent.setAction("de.ima.sharev4.action.SYNC");

        startService(syncIntent);
    }

    /**
     * Create and update requests share one shape: an action, the parent or target NODE_ID and the
     * NAME. Failures are reported through the UPDATE_FAILED broadcast.
     */
    private void executeRoomCreation(long parentId, String name) {
        // create an intent, add the data for the various nodes to process to it and pass it to the service
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.ima.sharev4.action.CREATE_ROOM");
        intent.putExtra("NODE_ID", parentId);
        intent.putExtra("NAME", name);

        startService(intent);
    }

    private void executeFolderCreation(long parentId, String name) {
        // create an intent, add the data for the various nodes to process to it and pass it to the service
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.ima.sharev4.action.CREATE_FOLDER");
        intent.putExtra("NODE_ID", parentId);
        intent.putExtra("NAME", name);

        startService(intent);
    }

    /**
     * The download request and its cancel both carry NODE_ID, so a cancel names the same node as
     * the download it stops.
     */
    private void executeFileDownload(long nodeId) {
        // create an intent and pass it to the service
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("de.ima.sharev4.action.DOWNLOAD");
        intent.putExtra("NODE_ID", nodeId);

        startService(intent);
    }

    private void cancelFileDownload(long nodeId) {
        // create an intent and pass it to the service
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("de.ima.sharev4.action.CANCEL");
        intent.putExtra("NODE_ID", nodeId);

        startService(intent);
    }

    /**
     * URIs are passed as strings through TypeUtils, together with the batch id and the parent
     * folder. The photo variant below sends a one-item list and adds IS_PHOTO_UPLOAD.
     */
    private void executeFileUpload(int uploadBatchId, long parentNodeId, ArrayList<Uri> uris) {
        // create an intent and pass it to the service
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction("de.ima.sharev4.action.UPLOAD");
        intent.putExtra("UPLOAD_BATCH_ID", uploadBatchId);
        intent.putExtra("PARENT_NODE_ID", parentNodeId);
        intent.putStringArrayListExtra("URIS", TypeUtils.toStringArrayList(uris));

        startService(intent);
    }

    /**
     * The cancel request names the batch, not a single file.
     */
    private void cancelFileUpload(int uploadBatchId) {
        // create an intent and pass it to the service
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction("de.ima.sharev4.action.CANCEL");
        intent.putExtra("UPLOAD_BATCH_ID", uploadBatchId);

        startService(intent);
    }

    private void executePhotoUpload(int uploadBatchId, long parentNodeId, Uri uri) {
        // create an intent and pass it to the service
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction("de.ima.sharev4.action.UPLOAD");
        intent.putExtra("UPLOAD_BATCH_ID", uploadBatchId);
        intent.putExtra("PARENT_NODE_ID", parentNodeId);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        intent.putStringArrayListExtra("URIS", TypeUtils.toStringArrayList(uris));
        intent.putExtra("IS_PHOTO_UPLOAD", true);

        startService(intent);
    }

    private void executeRoomUpdate(long nodeId, String name) {
        // create an intent, add the data for the various nodes to process to it and pass it to the service
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.ima.sharev4.action.UPDATE_ROOM");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);

        startService(intent);
    }

    private void executeFolderUpdate(long nodeId, String name) {
        // create an intent, add the data for the various nodes to process to it and pass it to the service
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.ima.sharev4.action.UPDATE_FOLDER");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);

        startService(intent);
    }

    private void executeFileUpdate(long nodeId, String name) {
        // create an intent, add the data for the various nodes to process to it and pass it to the service
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.ima.sharev4.action.UPDATE_FILE");
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("NAME", name);

        startService(intent);
    }

    /**
     * Copy sends only the target and the ids; move also sends SOURCE_NODE_ID.
     */
    private void executeNodeCopy(long targetNodeId, long[] nodeIds) {
        // create an intent, add the data for the various nodes to process to it and pass it to the service
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.ima.sharev4.action.COPY_NODES");
        intent.putExtra("TARGET_NODE_ID", targetNodeId);
        intent.putExtra("NODE_IDS", nodeIds);

        startService(intent);
    }

    private void executeNodeMove(long sourceNodeId, long targetNodeId, long[] nodeIds) {
        // create an intent, add the data for the various nodes to process to it and pass it to the service
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.ima.sharev4.action.MOVE_NODES");
        intent.putExtra("SOURCE_NODE_ID", sourceNodeId);
        intent.putExtra("TARGET_NODE_ID", targetNodeId);
        intent.putExtra("NODE_IDS", nodeIds);

        startService(intent);
    }

    private void executeNodeDeletion(long[] nodeIds) {
        // create an intent, add the data for the various nodes to process to it and pass it to the service
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.ima.sharev4.action.UPDATE_NODES");
        intent.putExtra("NODE_IDS", nodeIds);

        startService(intent);
    }

    private void executeNodeShare(long nodeId) {
        // create an intent, add the data for the various nodes to process to it and pass it to the service
        Intent intent = new Intent(this, NodeService.class);
        intent.setAction("de.ima.sharev4.action.SHARE_NODE");
        intent.putExtra("NODE_ID", nodeId);

        startService(intent);
    }

    /**
     * A new task is created for every check. Its callback is this activity until
     * cancelAppUpdateCheck clears it.
     */
    private void executeAppUpdateCheck() {
        // execute app update task
        mCheckAppUpdateTask = new CheckAppUpdateTask(mApplication);
        mCheckAppUpdateTask.setCallback(this);
        mCheckAppUpdateTask.execute();
    }

    /**
     * Needs mCheckAppUpdateTask to be set; onPause checks this before calling.
     */
    private void cancelAppUpdateCheck() {
        // cancel app update task
        mCheckAppUpdateTask.setCallback(null);
        mCheckAppUpdateTask.cancel(true);
    }

    /**
     * Info and error snackbars look the same: both are LENGTH_LONG on the coordinator layout.
     */
    private void showInfo(String message) {
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    private void showError(String message) {
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Indefinite, so it stays until the user acts or another snackbar replaces it. Retry fetches
     * the node that failed.
     */
    private void showNodeSyncError(long nodeId) {
        // show snack bar for network errors
        Snackbar snackbar = Snackbar.make(mCoordinatorLayout, R.string.message_e_node_sync_failed, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                executeNodeFetch(nodeId);
            }
        });
        snackbar.show();
    }

    /**
     * At most one error or logout dialog is shown at a time. If either tag is present, the new
     * error is dropped rather than queued.
     */
    private void showErrorDialog(String title, String message) {
        // show error dialog (prevent double shown dialogs)
        Fragment logoutFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOGOUT);
        Fragment errorFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_ERROR);
        if (logoutFragment == null && errorFragment == null) {
            ErrorDialogFragment.newInstance(title, message).show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
        }
    }

    /**
     * Each registered fragment applies the change itself; the activity only passes it on.
     */
    private void updateNodesLayout(PelladexConstants.LayoutType layoutType) {
        // update registered fragments
        for (DirectoryFragment fragment : mDirectoryFragments) {
            fragment.onLayoutChange(layoutType);
        }
    }

    private void updateSortMethod(PelladexConstants.SortMethod sortMethod) {
        // update registered fragments
        for (DirectoryFragment fragment : mDirectoryFragments) {
            fragment.onSortMethodChange(sortMethod);
        }
    }

    private void updateFileFilter(PelladexConstants.FileFilter fileFilter) {
        // update registered fragments
        for (DirectoryFragment fragment : mDirectoryFragments) {
            fragment.onFileFilterChange(fileFilter);
        }
    }

    /**
     * Reads the extension from column 3 and asks the platform's MimeTypeMap for a MIME type. An
     * unknown extension, or no app for that type, ends in the unknown-file error. Otherwise the
     * file is offered through the node's downloads provider URI.
     */
    private void openFile(long nodeId) {
        // get content resolver
        ContentResolver resolver = getContentResolver();

        // get node extension from content provider
        String nodeExtension = "";
        Cursor cursor = resolver.query(PelladexProviderContract.Nodes.buildUri(nodeId), PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            nodeExtension = cursor.getString(3);
        }
        if (cursor != null) {
            cursor.close();
        }

        // get mime type
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(nodeExtension);
        if (mimeType == null) {
            Log.e(LOG_TAG, "Could not find MIME type for + '" + nodeExtension + "'!");
            showErrorDialog(getString(R.string.title_error), getString(R.string.message_e_unknown_file));
        } else {
            Uri uri = FilesProviderContract.Downloads.buildUri(nodeId);

            // start view intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Log.e(LOG_TAG, "Could not find application for + '" + mimeType + "'!");
                showErrorDialog(getString(R.string.title_error), getString(R.string.message_e_unknown_file));
            }
        }
    }

    private void openImage(long parentNodeId, long imageId) {
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra("parent_id", parentNodeId);
        intent.putExtra("node_id", imageId);
        startActivity(intent);
    }

    private void playAudio(long parentNodeId, long audioId) {
        Intent intent = new Intent(this, AudioPlayerActivity.class);
        intent.putExtra("parent_id", parentNodeId);
        intent.putExtra("node_id", audioId);
        startActivity(intent);
    }

    /**
     * Audio is paused and the overlay hidden before the video player starts, so audio and video do
     * not play at once.
     */
    private void playVideo(long videoId) {
        // pause audio
        Intent i = new Intent(this, PlayerService.class);
        i.setAction("de.ima.sharev4.action.PAUSE");
        startService(i);

        // hide player
        mAudioPlayerOverlay.setVisibility(View.GONE);
        // start video player
        startActivity(new Intent(this, VideoPlayerActivity.class).putExtra("VideoNode", videoId));
    }

    /**
     * The link is the server name, then the share download path, then "/" and the access key:
     * server S and key abc give S + path + "/abc". It is offered as plain text through the system
     * chooser.
     */
    private void shareLink(String accessKey) {
        // get server URL as set
        String serverURL = mApplication.getSettings().getServerName();

        // add access key
        String link = serverURL + PelladexConstants.WebUiPaths.SHARE_DOWNLOAD_LINK + "/" + accessKey;

        // create sharing Intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        // share share link
        intent.putExtra(Intent.EXTRA_TEXT,  link);
        startActivity(Intent.createChooser(intent, getText(R.string.share_link)));
    }

    private void startSearch(long nodeId) {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("node_id", nodeId);
        startActivity(intent);
    }

    /**
     * Only FINISHED counts as complete. A missing row leaves the status at 0, which is compared
     * the same way, and any other status leads onFileClicked to download again.
     */
    private boolean checkIsDownloadCompleted(long nodeId) {
        // get content resolver
        ContentResolver resolver = getContentResolver();

        // get download status from content provider
        int status = 0;
        Cursor cursor = resolver.query(PelladexProviderContract.Downloads.buildUri(nodeId), PelladexProviderContract.Downloads.PROJECTION_ALL, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            status = cursor.getInt(2);
        }
        if (cursor != null) {
            cursor.close();
        }

        // download finished
        return status == PelladexConstants.DownloadStatus.FINISHED;
    }

    /**
     * True only while the dialog is attached, so a dialog that was created and then dismissed does
     * not block a new check.
     */
    private boolean isAppUpdateDialogShown() {
        return mAppUpdateDialogFragment != null && mAppUpdateDialogFragment.isAdded();
    }

    private void openPlayStore() {
        // Opens the hard-coded market URI with ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.pelladex"));
        startActivity(intent);
    }
}
