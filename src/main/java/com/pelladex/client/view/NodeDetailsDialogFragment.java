/*
 * Builds a read-only dialog whose title is the node name and whose message has one "label: value"
 * line per field, all read from the argument bundle. appendLine skips absent or empty values, so
 * only what the bundle supplies is shown. join merges a date and a user into one value. Size and
 * class lines appear only when the type equals the FILE node type.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.util.BrandingUtils;
import com.pelladex.client.util.FormatUtils;

/**
 * Shows the details of a node, read-only. Arguments: type, name, extension, path, size,
 * file_class, created_at, created_by, changed_at, changed_by, notes.
 */
public class NodeDetailsDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String extension = args.getString("extension");
        // The extension is added after a dot only when present, so name "report" with extension
        // "pdf" gives the title "report.pdf".
        String name = extension != null ? args.getString("name") + "." + extension : args.getString("name");
        boolean isFile = PelladexConstants.NodeTypes.FILE.equals(args.getString("type"));

        StringBuilder message = new StringBuilder();
        appendLine(message, R.string.details_type, args.getString("type"));
        appendLine(message, R.string.details_path, args.getString("path"));
        if (isFile) {
            appendLine(message, R.string.details_size, FormatUtils.createReadableByteCountString(args.getLong("size")));
            appendLine(message, R.string.details_class, getString(BrandingUtils.getClassTextId(args.getInt("file_class"))));
        }
        appendLine(message, R.string.details_created, join(args.getString("created_at"), args.getString("created_by")));
        appendLine(message, R.string.details_changed, join(args.getString("changed_at"), args.getString("changed_by")));
        appendLine(message, R.string.details_notes, args.getString("notes"));

        return new AlertDialog.Builder(getActivity())
                .setTitle(name)
                .setMessage(message.toString())
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
    }

    /**
     * The newline goes before every line except the first, so no blank line leads or trails.
     */
    private void appendLine(StringBuilder builder, int labelId, String value) {
        if (value != null && !value.isEmpty()) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(getString(labelId)).append(": ").append(value);
        }
    }

    /**
     * Either part may be null: ("d", "u") gives "d, u", (null, "u") gives "u", and ("d", null)
     * gives "d". With both null the result is null, and appendLine drops the line.
     */
    private static String join(String date, String user) {
        if (user == null) {
            return date;
        }
        return date != null ? date + ", " + user : user;
    }
}
