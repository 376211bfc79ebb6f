/*
 * Classifies media files in two ways. One uses the MIME type the content resolver reports for a
 * DocumentFile (JPEG images; MP4 or 3GPP video). The other uses the file name's suffix, ignoring
 * case (.jpg; .mp4 or .3gp).
 */
package com.rentavan.clevx.otg.android.utils;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

public class FileUtils {

    private static final String MP4_FORMAT_SUFFIX = ".mp4";
    private static final String JPG_FORMAT_SUFFIX = ".jpg";
    private static final String _3GPP_FORMAT_SUFFIX = ".3gp";

    public static final String JPEG_FORMAT_SUFFIX = JPG_FORMAT_SUFFIX;

    public static boolean isMedia(Context context, DocumentFile file) {
        return isPhoto(context, file) || isVideo(context, file);
    }

    /**
     * Compares the exact MIME string, so other image types such as PNG are not counted as photos.
     */
    public static boolean isPhoto(Context context, DocumentFile file) {
        return context.getContentResolver().getType(file.getUri()).equals("image/jpeg");
    }

    public static boolean isVideo(Context context, DocumentFile file) {
        return context.getContentResolver().getType(file.getUri()).equals("video/mp4") || context.getContentResolver().getType(file.getUri()).equals("video/3gpp");
    }

    public static boolean isMedia(String fileName) {
        return isPhoto(fileName) || isVideo(fileName);
    }

    /**
     * Only the .jpg suffix counts, so a name ending in .jpeg is not treated as a photo here.
     */
    public static boolean isPhoto(String fileName) {
        return fileName.toLowerCase().endsWith(JPG_FORMAT_SUFFIX);
    }

    public static boolean isVideo(String fileName) {
        // The pattern needs at least one character before the suffix, so "x.mp4" matches but
        // ".mp4" alone does not.
        return fileName.toLowerCase().matches(".+(\\" + _3GPP_FORMAT_SUFFIX + "|\\" + MP4_FORMAT_SUFFIX + ")$");
    }
    /**
     * Keeps the text before the first dot and upper-cases the next segment. "photo.jpg" becomes
     * "photo.JPG", while "a.b.c" becomes "a.B" because anything after a second dot is dropped.
     */
    public static String capitalizeMimeType(String mimeType) {
        String extension = mimeType.split("\\.")[1];
        return mimeType.split("\\.")[0] + "." + extension.toUpperCase();
    }

}
