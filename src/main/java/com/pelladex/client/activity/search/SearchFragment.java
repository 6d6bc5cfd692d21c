/*
 * Searches the local node table for names containing the text from SearchActivity, optionally
 * limited to one node's subtree, and shows the hits in a one-column grid. The activity pushes
 * text, sort and filter changes in, and each change restarts loader 0. onCreateLoader builds an
 * escaped LIKE query and reads the sort method and filter back from the activity. Taps go back to
 * the activity by node type and file type, and the scroll position turns its refresh on or off.
 */
package com.pelladex.client.activity.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.activity.directory.NodeAdapter;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.FileUtils;
import com.pelladex.client.util.StringUtils;

import java.util.List;

/**
 * Lists the local nodes below the searched node whose name contains the search text.
 */
public class SearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {

    /**
     * Set in onAttach; the host must be a SearchActivity or the cast fails.
     */
    private SearchActivity mActivity;
    private long mSearchNodeId;
    /**
     * Trimmed and never null; when it is empty, no query runs.
     */
    private String mSearchString = "";

    private GridView mGridView;
    private NodeAdapter mAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (SearchActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set; a missing id reads 0.
        mSearchNodeId = getArguments().getLong("search_node_id", 0L);

        View view = inflater.inflate(R.layout.fragment_directory, container, false);
        TextView emptyView = (TextView) view.findViewById(R.id.view_empty);
        emptyView.setText(R.string.search_empty);
        mGridView = (GridView) view.findViewById(R.id.list_nodes);
        mGridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        mGridView.setNumColumns(1);
        mGridView.setEmptyView(emptyView);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        mGridView.setOnScrollListener(this);
        mAdapter = new NodeAdapter(getContext());
        mGridView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reload();
    }

    public void onSearchUpdate(String searchString) {
        mSearchString = searchString != null ? searchString.trim() : "";
        reload();
    }

    // the loader reads the sort method and file filter from the activity
    public void onSortMethodChange(PelladexConstants.SortMethod sortMethod) {
        reload();
    }

    public void onFileFilterChange(PelladexConstants.FileFilter fileFilter) {
        reload();
    }

    private void reload() {
        // Before onCreateView there is no grid or adapter, so earlier calls are dropped and
        // onActivityCreated loads once the view exists.
        if (mGridView == null) {
            return;
        }
        if (mSearchString.isEmpty()) {
            // an empty search has no hits
            getLoaderManager().destroyLoader(0);
            mAdapter.swapCursor(null);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Example: the text "50%_off" becomes the argument "%50\%\_off%", so % and _ match only
        // themselves.
        List<String> selectionArgs = NodeAdapter.newArgs("%" + escapeLike(mSearchString) + "%");
        // Matches the full file name, which is the name plus "." plus the extension, or just the
        // name when the extension is NULL, so "t.p" finds "report.pdf"; the node with id 0 is
        // excluded.
        String selection = "_id != 0 AND (CASE WHEN extension IS NULL THEN name ELSE name || '.' || extension END) LIKE ? ESCAPE '\\'";
        if (mSearchNodeId != PelladexConstants.NodeIds.ROOT) {
            // nodes below the searched node share its path as prefix
            selection += " AND parent_path LIKE ? ESCAPE '\\'";
            // The prefix comes from getNodePath and is "/" when the node is not found.
            selectionArgs.add(escapeLike(getNodePath(mSearchNodeId)) + "%");
        }
        return NodeAdapter.createLoader(getContext(), selection, selectionArgs,
                mActivity.getFileFilter(), mActivity.getSortMethod());
    }

    private static String escapeLike(String value) {
        // Backslashes are doubled first so that the backslashes added for % and _ are not doubled
        // again; "a\b_c" becomes "a\\b\_c".
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private String getNodePath(long nodeId) {
        String path = "/";
        Cursor cursor = getContext().getContentResolver().query(PelladexProviderContract.Nodes.buildUri(nodeId),
                PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            // Joins column 8 and column 2 of the basic projection with a trailing slash into the
            // prefix that the query matches parent_path against.
            path = StringUtils.concat(cursor.getString(8), cursor.getString(2), "/");
        }
        if (cursor != null) {
            cursor.close();
        }
        return path;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        // Rooms and folders open their info rather than being entered.
        if (!PelladexConstants.NodeTypes.FILE.equals(cursor.getString(NodeAdapter.COLUMN_TYPE))) {
            mActivity.onNodeShowInfo(id);
            return;
        }
        long parentId = cursor.getLong(NodeAdapter.COLUMN_PARENT_ID);
        // Image and audio hits also pass their parent id; video and other files pass only their
        // own id.
        switch (FileUtils.getFileTypeFromExtension(cursor.getString(NodeAdapter.COLUMN_EXTENSION))) {
            case IMAGE:
                mActivity.onImageClicked(parentId, id);
                break;
            case AUDIO:
                mActivity.onAudioClicked(parentId, id);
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
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long click shows info for every node type and consumes the event.
        mActivity.onNodeShowInfo(id);
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list is at its top when the first row is visible and its top is not above the
        // padding, or when there are no rows; a first row shifted up by 4 px is not at the top.
        boolean atTop = firstVisibleItem == 0 && (view.getChildCount() == 0 || view.getChildAt(0).getTop() >= view.getPaddingTop());
        // mActivity is null before onAttach, and only a resumed fragment changes the activity's
        // refresh state.
        if (mActivity != null && isResumed()) {
            mActivity.setRefreshEnabled(atTop);
        }
    }
}
