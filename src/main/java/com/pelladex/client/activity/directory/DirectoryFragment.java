/*
 * Shows the child nodes of the node given in the "node_id" argument. The hosting DirectoryActivity
 * supplies the layout type, sort method and file filter, and it receives clicks and the selection
 * actions. On attach the fragment registers with the activity, so the activity's change calls
 * reach it: a layout change re-applies the adapter, and a sort or filter change restarts loader 0,
 * which reads the current values back from the activity. Checked grid items open an action mode
 * whose menu follows the permission columns of every checked row.
 */
package com.pelladex.client.activity.directory;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.util.FileUtils;

/**
 * Lists the local child nodes of a node in list or grid layout.
 * Nodes can be selected for rename, share, details, copy, move and delete.
 */
public class DirectoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener, AbsListView.OnScrollListener {

    private DirectoryActivity mActivity;
    /**
     * Parent id for the query, read from "node_id" with 0 when absent.
     */
    private long mNodeId;

    private GridView mGridView;
    private NodeAdapter mAdapter;
    private ActionMode mActionMode;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a DirectoryActivity. Registration lets it forward layout, sort and
        // filter changes, and it is undone in onDetach.
        mActivity = (DirectoryActivity) context;
        mActivity.registerCallback(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity.unregisterCallback(this);
        mActivity = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mNodeId = getArguments().getLong("node_id", 0L);

        View view = inflater.inflate(R.layout.fragment_directory, container, false);
        TextView emptyView = (TextView) view.findViewById(R.id.view_empty);
        emptyView.setText(R.string.directory_empty);
        mGridView = (GridView) view.findViewById(R.id.list_nodes);
        mGridView.setEmptyView(emptyView);
        mGridView.setOnItemClickListener(this);
        mGridView.setMultiChoiceModeListener(this);
        mGridView.setOnScrollListener(this);
        // A new adapter comes with each view; onLoadFinished swaps the loader's cursor into it.
        mAdapter = new NodeAdapter(getContext());
        applyLayout(mActivity.getLayoutType());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restarting instead of reusing the loader queries again with the activity's current
        // filter and sort, so changes made while no view existed are picked up.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null grid marks that there is no view; the change callbacks check it before touching
        // the grid or the loader.
        mGridView = null;
        mActionMode = null;
    }

    private void applyLayout(PelladexConstants.LayoutType layoutType) {
        mAdapter.setLayoutType(layoutType);
        // Grid fills the width with thumbnail-wide columns; list uses one column, for which the
        // column width has no effect.
        mGridView.setNumColumns(layoutType == PelladexConstants.LayoutType.GRID ? GridView.AUTO_FIT : 1);
        mGridView.setColumnWidth(getResources().getDimensionPixelSize(android.R.dimen.thumbnail_width));
        // setting the adapter again drops the views of the other layout
        mGridView.setAdapter(mAdapter);
    }

    public void onLayoutChange(PelladexConstants.LayoutType layoutType) {
        if (mGridView != null) {
            applyLayout(layoutType);
        }
    }

    // the loader reads the sort method and file filter from the activity
    public void onSortMethodChange(PelladexConstants.SortMethod sortMethod) {
        // The parameter is unused. Calls made while no view exists only wait for onActivityCreated
        // to restart the loader.
        if (mGridView != null) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    public void onFileFilterChange(PelladexConstants.FileFilter fileFilter) {
        if (mGridView != null) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void uncheckItems() {
        // Finishing the action mode of a multi-choice grid also clears its checked items.
        if (mActionMode != null) {
            mActionMode.finish();
        } else if (mGridView != null) {
            mGridView.clearChoices();
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // newArgs returns a mutable list because the file filter appends its extension arguments
        // to it.
        return NodeAdapter.createLoader(getContext(), "parent_id = ?", NodeAdapter.newArgs(Long.toString(mNodeId)),
                mActivity.getFileFilter(), mActivity.getSortMethod());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor; the loader owns and closes its cursors.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        String type = cursor.getString(NodeAdapter.COLUMN_TYPE);
        // Anything that is not a file (a room or a folder) is opened as a directory using the
        // adapter's row id.
        if (!PelladexConstants.NodeTypes.FILE.equals(type)) {
            mActivity.onDirectoryChanged(id);
            return;
        }
        // The extension decides which viewer the activity opens.
        switch (FileUtils.getFileTypeFromExtension(cursor.getString(NodeAdapter.COLUMN_EXTENSION))) {
            case IMAGE:
                mActivity.onImageClicked(id);
                break;
            case AUDIO:
                mActivity.onAudioClicked(id);
                break;
            case VIDEO:
                mActivity.onVideoClicked(id);
                break;
            default:
                mActivity.onFileClicked(id);
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // pull-to-refresh only while the list is at its top
        boolean atTop = firstVisibleItem == 0 && (view.getChildCount() == 0 || view.getChildAt(0).getTop() >= view.getPaddingTop());
        // onScroll can arrive while the fragment is not resumed or after it has detached, so the
        // activity is only told while both hold.
        if (mActivity != null && isResumed()) {
            mActivity.setRefreshEnabled(atTop);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActionMode = mode;
        mode.getMenuInflater().inflate(R.menu.fragment_directory_selection, menu);
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The title shows the number of checked items; invalidate runs onPrepareActionMode again
        // to recompute the menu.
        mode.setTitle(Integer.toString(mGridView.getCheckedItemCount()));
        mode.invalidate();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // actions are offered when every selected node allows them
        int count = 0;
        boolean hasRoom = false, hasFile = false, canChange = true, canDelete = true, canShare = true;
        SparseBooleanArray checked = mGridView.getCheckedItemPositions();
        // The array can hold false entries for positions that were unchecked, so those are
        // skipped.
        for (int i = 0; checked != null && i < checked.size(); i++) {
            if (!checked.valueAt(i)) {
                continue;
            }
            Cursor cursor = (Cursor) mAdapter.getItem(checked.keyAt(i));
            String type = cursor.getString(NodeAdapter.COLUMN_TYPE);
            boolean isRoom = PelladexConstants.NodeTypes.ROOM.equals(type);
            count++;
            hasRoom |= isRoom;
            hasFile |= PelladexConstants.NodeTypes.FILE.equals(type);
            // Rooms use their manage permission for both change and delete, while other nodes use
            // their own change and delete permissions. One row without a permission turns that
            // action off for the whole selection.
            canChange &= cursor.getInt(isRoom ? NodeAdapter.COLUMN_MANAGE : NodeAdapter.COLUMN_CHANGE_NODE) > 0;
            canDelete &= cursor.getInt(isRoom ? NodeAdapter.COLUMN_MANAGE : NodeAdapter.COLUMN_DELETE_NODE) > 0;
            canShare &= cursor.getInt(NodeAdapter.COLUMN_MANAGE_DL_SHARE) > 0;
        }
        // Example: two checked files with delete rights show copy, move and delete, and hide edit,
        // share and info. A room anywhere in the selection hides copy and move.
        menu.findItem(R.id.action_edit).setVisible(count == 1 && canChange);
        menu.findItem(R.id.action_share).setVisible(count == 1 && hasFile && canShare);
        menu.findItem(R.id.action_info).setVisible(count == 1);
        menu.findItem(R.id.action_copy).setVisible(count > 0 && !hasRoom);
        menu.findItem(R.id.action_move).setVisible(count > 0 && !hasRoom && canDelete);
        menu.findItem(R.id.action_delete).setVisible(count > 0 && canDelete);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Row ids come from the cursor's "_id" column, which CursorAdapter reports as stable ids.
        long[] ids = mGridView.getCheckedItemIds();
        if (ids.length == 0) {
            return false;
        }
        switch (item.getItemId()) {
            case R.id.action_edit:
                // The single-node actions take the first id; the menu shows them only when exactly
                // one node is checked.
                mActivity.onNodeEdit(ids[0]);
                return true;
            case R.id.action_share:
                mActivity.onNodeShare(ids[0]);
                return true;
            case R.id.action_info:
                mActivity.onNodeShowInfo(ids[0]);
                return true;
            case R.id.action_copy:
                mActivity.onNodeCopy(ids);
                return true;
            case R.id.action_move:
                mActivity.onNodeMove(ids);
                return true;
            case R.id.action_delete:
                mActivity.onNodeDelete(ids);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared so that uncheckItems clears the choices directly once the mode has ended.
        mActionMode = null;
    }
}
