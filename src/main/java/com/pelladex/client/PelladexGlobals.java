/*
 * Keeps the current sort method and file filter in memory, starting from NAME and NONE. The
 * constructor then replaces the sort method with the one named in a string resource.
 */
package com.pelladex.client;

public class PelladexGlobals {

    private static final PelladexConstants.SortMethod DEFAULT_SORT_METHOD = PelladexConstants.SortMethod.NAME;
    private static final PelladexConstants.FileFilter DEFAULT_FILE_FILTER = PelladexConstants.FileFilter.NONE;

    private PelladexConstants.SortMethod mSortMethod = DEFAULT_SORT_METHOD;
    private PelladexConstants.FileFilter mFileFilter = DEFAULT_FILE_FILTER;
    /**
     * Constructor
     *
     * @param application Application instance
     */
    public PelladexGlobals(PelladexApplication application) {

        // set default sort method
        String defaultSortMethod = application.getString(R.string.global_sort_order).toUpperCase();

        // Compares each enum name with the upper-cased resource value, so "last_modified" maps to
        // LAST_MODIFIED. If no name matches, the NAME default stays.
        for(PelladexConstants.SortMethod sortMethod : PelladexConstants.SortMethod.values()) {
            if(sortMethod.name().equals(defaultSortMethod)) {
                mSortMethod = sortMethod;
                break;
            }
        }
    }

    /**
     * Getters and setters
     */
    public PelladexConstants.SortMethod getSortMethod() {
        return mSortMethod;
    }
    /**
     * The setters only change the fields; nothing here writes them to preferences.
     */
    public void setSortMethod(PelladexConstants.SortMethod sortMethod) {
        mSortMethod = sortMethod;
    }

    public PelladexConstants.FileFilter getFileFilter() {
        return mFileFilter;
    }
    public void setFileFilter(PelladexConstants.FileFilter fileFilter) {
        mFileFilter = fileFilter;
    }
}
