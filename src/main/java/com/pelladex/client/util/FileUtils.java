/*
 * Splits file names and paths into name, extension and file-name parts, and classifies files as
 * audio, image, video or unknown from an extension or a MIME type. Extensions are lower-cased when
 * split from a name, but the type lookup compares them exactly and is case-sensitive.
 * getFileTypeFromMimeType passes the Android MimeTypeMap result into the extension check.
 */
package com.pelladex.client.util;

import android.webkit.MimeTypeMap;

import com.pelladex.client.PelladexConstants;

public class FileUtils {

    public static String[] getNameAndExtension(String nodeType, String targetName) {
        String[] nameAndExtension = null;

        // nodeType must not be null; rooms and folders keep their full name, so a folder named
        // "v1.2" gets no extension.
        if(nodeType.equals("room") || nodeType.equals("folder")) {
            nameAndExtension = new String[] { targetName, null };
        } else {
            nameAndExtension = getNameAndExtension(targetName);
        }

        return nameAndExtension;
    }

    public static String[] getNameAndExtension(String fileName) {
        String name = null;
        String extension = null;

        if(fileName != null) {
            int lastPoint = fileName.lastIndexOf(".");

            // A dot at the start or the end gives no extension: "Report.Final.PDF" gives
            // "Report.Final" and "pdf", while ".profile" and "notes." stay whole with a null
            // extension.
            if (lastPoint != -1 && lastPoint != 0 && lastPoint != (fileName.length() - 1)) {
                name = fileName.substring(0, lastPoint);
                extension = fileName.substring(lastPoint + 1, fileName.length()).toLowerCase();
            } else {
                name = fileName;
            }
        }

        return new String[] { name, extension };
    }

    public static String getExtensionFromName(String name) {
        String extension = null;

        if(name != null) {
            int lastPoint = name.lastIndexOf(".");
            // Uses the same dot rules as getNameAndExtension, so the two methods return the same
            // extension for any name.
            if(lastPoint > 0 && lastPoint < (name.length() - 1)) {
                extension = name.substring(lastPoint + 1).toLowerCase();
            }
        }

        return extension;
    }

    public static String getExtensionFromMimeType(String mimeType) {
        String extension = null;
        if(mimeType != null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        return extension;
    }

    public static PelladexConstants.FileType getFileTypeFromExtension(String extension) {
        // Checks audio, then image, then video, and returns on the first exact match; a null or
        // unlisted extension gives UNKNOWN.
        PelladexConstants.FileType fileType = PelladexConstants.FileType.UNKNOWN;

        // Check for audio file extensions
        for (String supportedExtension : PelladexConstants.SupportedFileExtensions.AUDIO) {
            if(supportedExtension != null && supportedExtension.equals(extension)) {
                return PelladexConstants.FileType.AUDIO;
            }
        }

        // Check for image file extensions
        for (String supportedExtension : PelladexConstants.SupportedFileExtensions.IMAGE) {
            if(supportedExtension != null && supportedExtension.equals(extension)) {
                return PelladexConstants.FileType.IMAGE;
            }
        }

        // Check for video file extensions
        for (String supportedExtension : PelladexConstants.SupportedFileExtensions.VIDEO) {
            if(supportedExtension != null && supportedExtension.equals(extension)) {
                return PelladexConstants.FileType.VIDEO;
            }
        }

        return fileType;
    }

    public static PelladexConstants.FileType getFileTypeFromMimeType(String mimeType) {
        PelladexConstants.FileType fileType = PelladexConstants.FileType.UNKNOWN;

        // A null or unmapped MIME type gives a null extension and therefore UNKNOWN.
        String extension = getExtensionFromMimeType(mimeType);
        fileType = getFileTypeFromExtension(extension);

        return fileType;
    }

    public static String getFileNameFromPath(String filePath) {
        String fileName = null;

        int i = filePath.lastIndexOf("/");
        // filePath must not be null; "docs/a.txt" gives "a.txt", "a.txt" is returned whole, and a
        // trailing slash as in "docs/" gives null.
        if(i >= 0 && i < (filePath.length() - 1)) {
            fileName = filePath.substring(i + 1);
        } else if (i < 0) {
            fileName = filePath;
        }

        return fileName;
    }
}
