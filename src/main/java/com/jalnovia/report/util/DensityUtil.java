/*
 * Screen width in pixels, read from the activity's current display metrics.
 */
package com.jalnovia.report.util;

import android.app.Activity;

public class DensityUtil {

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
