/*
 * Maps file classification codes and file extensions to Android resource IDs for icons, labels and
 * colors, so callers pass the returned int to resource lookups rather than using it as data. Each
 * method is a plain lookup with a fallback: classifications fall back to the strictly confidential
 * entries, and extensions fall back to generic file resources. The icon and color lookups test the
 * same extension lists in the same order, so they agree for the four types that have a color.
 */
package com.pelladex.client.util;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;

public class BrandingUtils {

    /**
     * Any value other than the three listed classifications, including unknown codes, gets the
     * strictly confidential icon, so every input yields some icon.
     */
    public static int getClassDrawableId(int fileClassification) {
        int drawableResId;

        switch(fileClassification) {
            case PelladexConstants.NodeClassification.PUBLIC:
                drawableResId = R.drawable.ic_class_public_24dp;
                break;

            case PelladexConstants.NodeClassification.INTERNAL:
                drawableResId = R.drawable.ic_class_internal_24dp;
                break;

            case PelladexConstants.NodeClassification.CONFIDENTIAL:
                drawableResId = R.drawable.ic_class_confidential_24dp;
                break;

            default:
                drawableResId = R.drawable.ic_class_strictly_confidential_24dp;
                break;
        }

        return drawableResId;
    }

    /**
     * Mirrors getClassDrawableId case for case so that an icon and its label stay paired; a new
     * classification must be added to both switches.
     */
    public static int getClassTextId(int fileClassification) {
        int textResId;

        switch(fileClassification) {
            case PelladexConstants.NodeClassification.PUBLIC:
                textResId = R.string.file_class_public;
                break;

            case PelladexConstants.NodeClassification.INTERNAL:
                textResId = R.string.file_class_internal;
                break;

            case PelladexConstants.NodeClassification.CONFIDENTIAL:
                textResId = R.string.file_class_confidential;
                break;

            default:
                textResId = R.string.file_class_strict_confidential;
                break;
        }

        return textResId;
    }

    /**
     * Tests the extension against each list in turn and stops at the first list for which
     * StringUtils.contains reports a match, so an extension present in two lists takes the earlier
     * icon; null or unmatched extensions keep the generic black file icon.
     */
    public static int getFileDrawableId(String extension) {
        int drawableResId = R.drawable.ic_file_black_24dp;

        if(extension != null) {
            if(StringUtils.contains(PelladexConstants.FileExtensions.WORD, extension)) {
                drawableResId = R.drawable.ic_file_word_24dp;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.POWERPOINT, extension)) {
                drawableResId = R.drawable.ic_file_powerpoint_24dp;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.EXCEL, extension)) {
                drawableResId = R.drawable.ic_file_excel_24dp;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.PDF, extension)) {
                drawableResId = R.drawable.ic_file_pdf_24dp;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.IMAGE, extension)) {
                drawableResId = R.drawable.ic_file_image_24dp;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.AUDIO, extension)) {
                drawableResId = R.drawable.ic_file_audio_24dp;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.VIDEO, extension)) {
                drawableResId = R.drawable.ic_file_video_24dp;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.TEXT, extension)) {
                drawableResId = R.drawable.ic_file_document_24dp;
            }
        }

        return drawableResId;
    }

    /**
     * Only Word, PowerPoint, Excel and PDF extensions get their own color; image, audio, video,
     * text, unmatched and null extensions all use the primary icon color.
     */
    public static int getFileColorId(String extension) {
        int colorResId = R.color.icon_color_primary;

        if(extension != null) {
            if (StringUtils.contains(PelladexConstants.FileExtensions.WORD, extension)) {
                colorResId = R.color.file_word;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.POWERPOINT, extension)) {
                colorResId = R.color.file_powerpoint;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.EXCEL, extension)) {
                colorResId = R.color.file_excel;
            } else if (StringUtils.contains(PelladexConstants.FileExtensions.PDF, extension)) {
                colorResId = R.color.file_pdf;
            }
        }

        return colorResId;
    }
}
