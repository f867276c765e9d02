package com.jalnovia.android.support;

import android.webkit.MimeTypeMap;

public class MimeTypeUtils {

    /**
     * The MIME type for the URL's file extension, or null when it is unknown.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
