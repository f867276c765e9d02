/*
 * The activity forwards onKeyDown here; true means the back key was handled, and the time of the
 * last unconfirmed press is kept per instance.
 */
package com.jalnovia.report.util;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.jalnovia.report.R;

/**
 * Back once shows a hint; back again within two seconds closes the activity.
 */
public class DoubleClickExit {

    private final Activity activity;
    private long lastBack;

    public DoubleClickExit(Activity activity) {
        this.activity = activity;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        long now = System.currentTimeMillis();
        // lastBack starts at 0, so the first press shows the hint; a gap of exactly 2000 ms
        // already finishes.
        if (now - lastBack > 2000) {
            lastBack = now;
            Toast.makeText(activity, R.string.back_exit_tips, Toast.LENGTH_SHORT).show();
        } else {
            activity.finish();
        }
        return true;
    }
}
