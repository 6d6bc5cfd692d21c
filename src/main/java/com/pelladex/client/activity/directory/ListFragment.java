package com.pelladex.client.activity.directory;

import android.support.v4.app.Fragment;

/**
 * Base of the node lists shown by DirectoryActivity.
 */
public abstract class ListFragment extends Fragment {

    /**
     * Unchecks all checked items (i.e. after copy, move or delete).
     */
    public abstract void uncheckItems();
}
