package com.telnonix.mobile.android.util;

import android.webkit.MimeTypeMap;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * The MIME type for the file extension of url, or null when it is not known.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
