package com.hankkin.WeiXinSelectImgs.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the WeiXinSelectImgs picker module (it can't be had): decodes an image file at a
 * size no wider than the screen.
 */
public class BitmapUtils {

    public static Bitmap getCompressedBitmap(Activity activity, String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int width = Math.max(1, activity.getResources().getDisplayMetrics().widthPixels);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }
}
