/*
 * Lets the user walk down the room and folder tree and returns the node on screen when the pick
 * action is tapped. mPathNodeIds holds the walked path, with the root at the bottom and the shown
 * node on top. showNode must follow every push or pop. It refreshes the subtitle, the pick action
 * and the list, whose loader reads the top of the stack, and it asks NodeFetchService for fresh
 * children of that node. Back and Up each pop one level and leave only from the root, without
 * setting a result.
 */
package com.pelladex.client.activity.directory;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.activity.applock.AppLockSecuredActivity;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.service.node.NodeFetchService;

import java.util.List;
import java.util.Stack;

/**
 * Lets the user pick a target room or folder.
 * Extras: title_text_id, action_drawable_id, optional source_node_id and node_ids (not offered).
 * Result: target_node_id.
 */
public class PickerActivity extends AppLockSecuredActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    /**
     * Bundle key of the path, which is saved from bottom to top.
     */
    private static final String STATE_PATH_NODE_IDS = "path_node_ids";

    private Toolbar mToolbar;
    private NodeAdapter mAdapter;

    /**
     * Never empty after onCreate, because either the root or a restored path is pushed before
     * anything peeks at it.
     */
    private Stack<Long> mPathNodeIds = new Stack<>();
    /**
     * Node the picked items come from; -1 when the extra is missing.
     */
    private long mSourceNodeId = -1L;
    /**
     * Ids left out of the list; when the extra is missing this stays empty and the selection gets
     * no extra terms.
     */
    private long[] mExcludedNodeIds = new long[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);

        Intent intent = getIntent();
        mSourceNodeId = intent.getLongExtra("source_node_id", -1L);
        long[] nodeIds = intent.getLongArrayExtra("node_ids");
        if (nodeIds != null) {
            mExcludedNodeIds = nodeIds;
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(intent.getIntExtra("title_text_id", R.string.action_pick));
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Pushes the saved ids in saved order, so the stack [ROOT, 12, 40] comes back with 40 on
        // top; a fresh start begins at the root.
        long[] path = savedInstanceState != null ? savedInstanceState.getLongArray(STATE_PATH_NODE_IDS) : null;
        if (path != null) {
            for (long nodeId : path) {
                mPathNodeIds.push(nodeId);
            }
        } else {
            mPathNodeIds.push(PelladexConstants.NodeIds.ROOT);
        }

        mAdapter = new NodeAdapter(this);
        ListView listView = (ListView) findViewById(R.id.list_nodes);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        showNode(mPathNodeIds.peek());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stack.get(0) is the bottom, so the array runs from the root to the shown node, which is
        // the order onCreate pushes back.
        long[] path = new long[mPathNodeIds.size()];
        for (int i = 0; i < path.length; i++) {
            path[i] = mPathNodeIds.get(i);
        }
        outState.putLongArray(STATE_PATH_NODE_IDS, path);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_picker_action, menu);
        MenuItem pickItem = menu.findItem(R.id.action_pick);
        pickItem.setIcon(getIntent().getIntExtra("action_drawable_id", R.drawable.ic_done_white_24dp));
        // invalidateOptionsMenu in showNode runs this again, so the pick follows the shown node
        // and stays hidden at the root and at the source node.
        long nodeId = mPathNodeIds.peek();
        pickItem.setVisible(nodeId != PelladexConstants.NodeIds.ROOT && nodeId != mSourceNodeId);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_pick:
                Intent result = new Intent();
                // The result is the node being shown, not a tapped row.
                result.putExtra("target_node_id", mPathNodeIds.peek());
                setResult(RESULT_OK, result);
                finish();
                return true;
            // Up goes through onBackPressed, so it climbs one level instead of leaving.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Keeps the root on the stack; with one entry left the activity closes, and because no
        // result was set the caller gets RESULT_CANCELED.
        if (mPathNodeIds.size() > 1) {
            mPathNodeIds.pop();
            showNode(mPathNodeIds.peek());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id is the row id the adapter reports, used here as the node id.
        mPathNodeIds.push(id);
        showNode(id);
    }

    private void showNode(long nodeId) {
        // subtitle shows the current room or folder
        String name = null;
        // Queried only for the subtitle, with column 2 of the basic projection shown as the name;
        // the root gets a fixed string instead of its row.
        Cursor cursor = getContentResolver().query(PelladexProviderContract.Nodes.buildUri(nodeId),
                PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            name = cursor.getString(2);
        }
        if (cursor != null) {
            cursor.close();
        }
        mToolbar.setSubtitle(nodeId == PelladexConstants.NodeIds.ROOT ? getString(R.string.activity_title_node_root) : name);
        invalidateOptionsMenu();

        // Restart rather than init, because onCreateLoader reads the new top of the stack; reusing
        // loader 0 would keep the previous parent's rows.
        getSupportLoaderManager().restartLoader(0, null, this);

        // fetch node update for shown node
        Intent fetchIntent = new Intent(this, NodeFetchService.class);
        fetchIntent.setAction("de.ima.sharev4.action.FETCH_CHILDREN");
        fetchIntent.putExtra("NODE_ID", nodeId);
        startService(fetchIntent);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // only rooms and folders, without the nodes to move
        List<String> selectionArgs = NodeAdapter.newArgs(Long.toString(mPathNodeIds.peek()));
        // Example: with excluded ids 5 and 9 the selection ends in "AND _id != ? AND _id != ?" and
        // the arguments are the shown id, "5" and "9"; one placeholder per id keeps the values out
        // of the SQL text.
        StringBuilder selection = new StringBuilder("parent_id = ? AND type IN ('room','folder')");
        for (long nodeId : mExcludedNodeIds) {
            selection.append(" AND _id != ?");
            selectionArgs.add(Long.toString(nodeId));
        }
        return NodeAdapter.createLoader(this, selection.toString(), selectionArgs,
                PelladexConstants.FileFilter.NONE, PelladexConstants.SortMethod.NAME);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the cursor the loader is about to close.
        mAdapter.swapCursor(null);
    }
}
