/*
 * Length divided by 1024 to the power sizeType − 1; a missing file gives 0.
 */
package com.jalnovia.report.util;

import java.io.File;

public class FileSizeUtil {

    /**
     * sizeType 1 bytes, 2 KB, 3 MB, 4 GB.
     */
    public static double getFileSizeFromPath(String path, int sizeType) {
        return new File(path).length() / Math.pow(1024, sizeType - 1);
    }
}
