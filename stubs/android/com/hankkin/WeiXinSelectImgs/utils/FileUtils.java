package com.hankkin.WeiXinSelectImgs.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the WeiXinSelectImgs picker module (it can't be had): the folder for camera
 * pictures, and saving a bitmap into it as a JPEG.
 */
public class FileUtils {

    private static File folder() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        return folder;
    }

    public static String iniFilePath(Activity activity) {
        return folder().getAbsolutePath();
    }

    public static void saveBitmap(Bitmap bitmap, String name) {
        try (FileOutputStream out = new FileOutputStream(new File(folder(), name + ".jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // not saved
        }
    }
}
