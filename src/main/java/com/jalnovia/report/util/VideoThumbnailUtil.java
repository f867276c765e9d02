/*
 * Makes bitmap thumbnails from video files and writes bitmaps to disk as JPEG.
 * createVideoThumbnail drives MediaMetadataRetriever through reflection. getVideoThumbnail uses
 * ThumbnailUtils and rescales the result to 512 px wide. The two save methods compress at quality
 * 100 into a file named after the current millis: saveImage writes under external storage and
 * saveImageToGallery writes in app-private storage. The methods share no state and need no call
 * order.
 */
package com.jalnovia.report.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.jalnovia.report.util.camera.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VideoThumbnailUtil {

    public static Bitmap createVideoThumbnail(String filePath) {
        Class<?> clazz = null;
        Object instance = null;
        try {
            try {
                // Loading the retriever by reflection turns a missing class or method into a
                // caught exception, so the method then returns null.
                clazz = Class.forName("android.media.MediaMetadataRetriever");
                instance = clazz.newInstance();

                Method method = clazz.getMethod("setDataSource", String.class);
                method.invoke(instance, filePath);

                // The method name changes between API Level 9 and 10.

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
                    // On API 9 and lower, one frame comes from captureFrame.
                    return (Bitmap) clazz.getMethod("captureFrame").invoke(instance);
                } else {
                    // On later APIs, an embedded picture such as cover art is preferred.
                    // getFrameAtTime with no arguments is used only when there is none or it
                    // cannot be decoded.
                    byte[] embeddedPicture = (byte[]) clazz.getMethod("getEmbeddedPicture").invoke(instance);

                    if (embeddedPicture != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length);
                        if (bitmap != null)
                            return bitmap;
                    }
                    return (Bitmap) clazz.getMethod("getFrameAtTime").invoke(instance);
                }

            } catch (IllegalArgumentException ex) {
                // ignored, falls through to null
            } catch (RuntimeException ex) {
                // ignored, falls through to null
            } catch (InstantiationException e) {
                // Reflection failures are logged, while runtime exceptions are swallowed. Either
                // way, control reaches the final null return.
                Log.e("TAG", "createVideoThumbnail", e);
            } catch (InvocationTargetException e) {
                Log.e("TAG", "createVideoThumbnail", e);
            } catch (ClassNotFoundException e) {
                Log.e("TAG", "createVideoThumbnail", e);
            } catch (NoSuchMethodException e) {
                Log.e("TAG", "createVideoThumbnail", e);
            } catch (IllegalAccessException e) {
                Log.e("TAG", "createVideoThumbnail", e);

            }

        } finally {
            try {
                if (instance != null) {
                    // This runs after the returns above as well, so the retriever is released on
                    // every path. clazz is always set whenever instance is, and errors from
                    // release are ignored.
                    clazz.getMethod("release").invoke(instance);
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * 获取视频的缩略图 先通过ThumbnailUtils来创建一个视频的缩略图，然后再利用ThumbnailUtils来生成指定大小的缩略图，
     * 最后缩放为宽度512的图片。
     * 
     * @param videoPath
     *            视频的路径
     * @param width
     *            指定视频缩略图的宽度
     * @param height
     *            指定视频缩略图的高度度
     * @return 宽度为512、按比例缩放的视频缩略图
     */
    public static Bitmap getVideoThumbnail(String videoPath, int width, int height) {
        Bitmap bitmap = null;
        // 获取视频的缩略图
        bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, Images.Thumbnails.MICRO_KIND);
        // The frame is fitted to width by height, and OPTIONS_RECYCLE_INPUT recycles the
        // intermediate micro thumbnail.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        // A video that cannot be read has no frame, and so no thumbnail.
        if (bitmap == null) {
            return null;
        }
        int requestWidth = 512;
        // Height keeps the aspect ratio: a 96x72 bitmap gives 512 * 72 / 96 = 384. The division is
        // done in double so it does not truncate to 0, and only the final cast truncates.
        int requestHeight = (int) ((bitmap.getHeight()) * (requestWidth / (double) (bitmap.getWidth())));
        return Bitmap.createScaledBitmap(bitmap, requestWidth, requestHeight, true);
    }

    public static File saveImage(Bitmap bitmap) {
        // mkdir creates only this one level and its result is not checked, so a missing external
        // root makes the stream open fail below.
        File dir = new File(Environment.getExternalStorageDirectory(), CommonUtil.DEFAULT_FOLDER_NAME);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // Names are unique only per millisecond, so two saves in the same millisecond use the same
        // file.
        String filePath = System.currentTimeMillis() + ".jpg";
        File myCaptureFile = new File(dir, filePath);

        try {
            FileOutputStream bos = new FileOutputStream(myCaptureFile);
            // 采用压缩转档方法，然后再把流写进文件中
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The File is returned even when writing failed and the exception was only printed, so its
        // existence is the caller's only check.
        return myCaptureFile;
    }

    // 保存图片到手机在+程序自定义的默认文件夹下
    public static String saveImageToGallery(Context context, Bitmap bitmap) {

        String filePath = context.getFilesDir().getPath();
        File dir = new File(filePath, "ab");
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The name comes from the current millis, and the file is written into the "ab" folder of
        // the app's private storage, whose path is returned.
        String str = System.currentTimeMillis() + ".jpg";

        File f = new File(dir, str);

        try {

            FileOutputStream fileOutputStream = new FileOutputStream(f);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

            fileOutputStream.flush();

            fileOutputStream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is returned even when writing failed, so the file may not exist.
        return f.getAbsolutePath();
    }
}
