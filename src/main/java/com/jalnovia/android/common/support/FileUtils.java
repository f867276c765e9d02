package com.jalnovia.android.common.support;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    public static boolean delete(File file) {
        return file != null && file.delete();
    }

    /**
     * Creates the file if it does not exist, and sets its modification time to now.
     */
    public static boolean touch(File file) {
        try {
            return file.createNewFile() || file.setLastModified(System.currentTimeMillis());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * "/a/b.log" gives "/a/b"; a path without an extension comes back unchanged.
     */
    public static String stripExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }
}
