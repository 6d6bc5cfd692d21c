/*
 * Builds, through createLoader, a CursorLoader over the node provider: the caller's selection is
 * extended by the file filter's extensions, and the rows are ordered so that rooms and folders
 * come before files. The adapter then binds each row, by fixed column indices, into a list or grid
 * item chosen by setLayoutType. The indices must follow the order of Nodes.PROJECTION_ALL, which
 * createLoader always requests.
 */
package com.pelladex.client.activity.directory;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.BrandingUtils;
import com.pelladex.client.util.FormatUtils;
import com.pelladex.client.util.StringUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows the rows of a Nodes.PROJECTION_ALL cursor in list or grid layout.
 * Also creates the loader of such a cursor for a sort method and file filter.
 */
public class NodeAdapter extends CursorAdapter {

    // column indices of Nodes.PROJECTION_ALL
    public static final int COLUMN_ID = 0;
    /**
     * These are positions in PROJECTION_ALL, and the gaps are columns not read here; changing the
     * projection's order requires changing these values.
     */
    public static final int COLUMN_TYPE = 1;
    public static final int COLUMN_NAME = 2;
    public static final int COLUMN_EXTENSION = 3;
    public static final int COLUMN_SIZE = 4;
    public static final int COLUMN_PARENT_ID = 8;
    public static final int COLUMN_CHANGED_AT = 13;
    public static final int COLUMN_CLASSIFICATION = 15;
    public static final int COLUMN_MANAGE = 21;
    public static final int COLUMN_CHANGE_NODE = 24;
    public static final int COLUMN_DELETE_NODE = 25;
    public static final int COLUMN_MANAGE_DL_SHARE = 26;
    public static final int COLUMN_HAS_THUMBNAIL = 32;

    /**
     * Changing the layout type affects only views created afterwards, which is why the fragment
     * sets the adapter again.
     */
    private PelladexConstants.LayoutType mLayoutType = PelladexConstants.LayoutType.LIST;

    public NodeAdapter(Context context) {
        // There is no cursor until the first load, and with flags 0 there is no auto-requery, so
        // updates arrive only through the loader.
        super(context, null, 0);
    }

    public void setLayoutType(PelladexConstants.LayoutType layoutType) {
        mLayoutType = layoutType;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Recycled views keep their layout, so a view created under the other layout type is
        // reused until the adapter is set again.
        int layoutId = mLayoutType == PelladexConstants.LayoutType.GRID ? R.layout.item_node_grid : R.layout.item_node_list;
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String type = cursor.getString(COLUMN_TYPE);
        String name = cursor.getString(COLUMN_NAME);
        String extension = cursor.getString(COLUMN_EXTENSION);
        boolean isFile = PelladexConstants.NodeTypes.FILE.equals(type);

        // set name
        TextView nameView = (TextView) view.findViewById(R.id.view_node_name);
        // Without an extension only the name is shown; with one, name "report" and extension "pdf"
        // show "report.pdf".
        nameView.setText(extension != null ? name + "." + extension : name);

        // set icon by type, thumbnail for images
        ImageView iconView = (ImageView) view.findViewById(R.id.image_node_icon);
        // Recycled views may still carry a file icon's tint; clearing it keeps thumbnails and room
        // or folder icons untinted.
        iconView.clearColorFilter();
        Bitmap thumbnail = null;
        if (isFile && cursor.getInt(COLUMN_HAS_THUMBNAIL) == PelladexConstants.ThumbnailStatus.HAS_THUMBNAIL) {
            // A thumbnail is read from the thumbnails folder under the app's files, named by node
            // id; decodeFile returns null when the file is missing or unreadable, and the type
            // icon is used instead.
            File file = new File(context.getFilesDir(), PelladexConstants.FilePaths.THUMBNAILS + "/" + cursor.getLong(COLUMN_ID));
            thumbnail = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        if (thumbnail != null) {
            iconView.setImageBitmap(thumbnail);
        } else if (PelladexConstants.NodeTypes.ROOM.equals(type)) {
            iconView.setImageResource(R.drawable.ic_room_24dp);
        } else if (PelladexConstants.NodeTypes.FOLDER.equals(type)) {
            iconView.setImageResource(R.drawable.ic_folder_24dp);
        } else {
            iconView.setImageResource(BrandingUtils.getFileDrawableId(extension));
            iconView.setColorFilter(ContextCompat.getColor(context, BrandingUtils.getFileColorId(extension)));
        }

        // set classification icon and info text (list layout only)
        ImageView classView = (ImageView) view.findViewById(R.id.image_node_class);
        // The class icon and info text exist only in the list layout, hence the null checks.
        if (classView != null) {
            if (isFile) {
                classView.setImageResource(BrandingUtils.getClassDrawableId(cursor.getInt(COLUMN_CLASSIFICATION)));
                classView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space so names in the list stay aligned.
                classView.setVisibility(View.INVISIBLE);
            }
        }
        TextView infoView = (TextView) view.findViewById(R.id.view_node_info);
        if (infoView != null) {
            String date = formatDate(cursor.getString(COLUMN_CHANGED_AT));
            // Files show the readable size followed by the date; rooms and folders show only the
            // date.
            infoView.setText(isFile ? StringUtils.concat(FormatUtils.createReadableByteCountString(cursor.getLong(COLUMN_SIZE)), ", ", date) : date);
        }
    }

    private static String formatDate(String dbDate) {
        if (dbDate == null) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat(PelladexConstants.DATE_FORMAT_DB, Locale.US).parse(dbDate);
            return new SimpleDateFormat(PelladexConstants.DATE_FORMAT_VIEW_SHORT, Locale.getDefault()).format(date);
        } catch (ParseException e) {
            // A date that cannot be parsed is shown as stored.
            return dbDate;
        }
    }

    /**
     * Returns a loader of the nodes matching the selection and the file filter, sorted by the sort
     * method.
     */
    public static CursorLoader createLoader(Context context, String selection, List<String> args,
            PelladexConstants.FileFilter fileFilter, PelladexConstants.SortMethod sortMethod) {
        // The filter adds its arguments after the caller's, so they line up with placeholders
        // appended after the caller's selection.
        selection = buildFilterSelection(selection, args, fileFilter);
        return new CursorLoader(context, PelladexProviderContract.Nodes.CONTENT_URI,
                PelladexProviderContract.Nodes.PROJECTION_ALL, selection,
                args.toArray(new String[0]), buildSortOrder(sortMethod));
    }

    /**
     * Returns the sort order for a sort method; rooms and folders come before files.
     */
    private static String buildSortOrder(PelladexConstants.SortMethod sortMethod) {
        String order;
        switch (sortMethod) {
            case LAST_MODIFIED:
                order = "changed_at DESC";
                break;
            case SIZE_USED:
                order = "size DESC";
                break;
            case EXTENSION:
                order = "extension COLLATE NOCASE ASC, name COLLATE NOCASE ASC";
                break;
            default:
                order = "name COLLATE NOCASE ASC";
                break;
        }
        // In SQLite the comparison is 0 for rooms and folders and 1 for files, so ascending order
        // puts them first. Example: LAST_MODIFIED gives "(type = 'file') ASC, changed_at DESC".
        return "(type = 'file') ASC, " + order;
    }

    /**
     * Appends the file filter to a selection: rooms and folders always pass, files only with an
     * extension of the filter's category.
     */
    private static String buildFilterSelection(String selection, List<String> args, PelladexConstants.FileFilter fileFilter) {
        String[] extensions;
        switch (fileFilter) {
            case DOCUMENT:
                extensions = PelladexConstants.FileCategories.DOCUMENT;
                break;
            case IMAGE:
                extensions = PelladexConstants.FileCategories.IMAGE;
                break;
            case AUDIO:
                extensions = PelladexConstants.FileCategories.AUDIO;
                break;
            case VIDEO:
                extensions = PelladexConstants.FileCategories.VIDEO;
                break;
            default:
                // Any other filter leaves the selection and the arguments unchanged.
                return selection;
        }
        // Example: "parent_id = ?" with three extensions becomes "parent_id = ? AND (type !=
        // 'file' OR extension IN (?,?,?))", with the arguments [id, e1, e2, e3].
        StringBuilder builder = new StringBuilder(selection).append(" AND (type != 'file' OR extension IN (");
        for (int i = 0; i < extensions.length; i++) {
            builder.append(i == 0 ? "?" : ",?");
            args.add(extensions[i]);
        }
        return builder.append("))").toString();
    }

    /**
     * Returns a growable ArrayList because buildFilterSelection adds to it; a fixed-size list
     * would fail there.
     */
    public static List<String> newArgs(String... args) {
        List<String> list = new ArrayList<>();
        for (String arg : args) {
            list.add(arg);
        }
        return list;
    }
}
