package com.jalnovia.report.util.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The system camera, writing into files shared through the app's FileProvider
 * (xml/filepaths: "external" is the external storage root).
 */
public class CameraUtils {

    private static final String AUTHORITY = "com.jalnovia.report.fileprovider";
    private static final String EXTERNAL = "/external/";

    /**
     * Lets the screens that hand the camera a file:// address do so.
     */
    public static void init() {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    public static void startActionCapture(Activity activity, File file, int requestCode) {
        start(activity, MediaStore.ACTION_IMAGE_CAPTURE, file, requestCode);
    }

    public static void startVideoCapture(Activity activity, File file, int requestCode) {
        start(activity, MediaStore.ACTION_VIDEO_CAPTURE, file, requestCode);
    }

    private static void start(Activity activity, String action, File file, int requestCode) {
        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, file);
        Intent intent = new Intent(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The file path behind a FileProvider path such as "/external/videos/a.mp4"; other paths
     * come back as they are.
     */
    public static String removeFileProviderPrefix(String path) {
        if (path != null && path.startsWith(EXTERNAL)) {
            return new File(Environment.getExternalStorageDirectory(), path.substring(EXTERNAL.length())).getPath();
        }
        return path;
    }
}
