/*
 * Drives one TextView through a countdown; the label saved at construction is restored and the
 * view enabled again when the timer finishes.
 */
package com.jalnovia.report.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * The get-code button's countdown: disabled, showing the seconds left, then enabled again.
 */
public class CountDownTimerUtils extends CountDownTimer {

    private final TextView textView;
    private final CharSequence text;

    public CountDownTimerUtils(TextView textView, Context context, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
        // Captured once here, so the label must already be final when the timer is made.
        this.text = textView.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setEnabled(false);
        // Rounds up to whole seconds: 4200 ms left gives (4200 + 999) / 1000 = 5, so the label
        // never reads 0 while ticking.
        textView.setText((millisUntilFinished + 999) / 1000 + "秒后重新获取");
    }

    @Override
    public void onFinish() {
        textView.setText(text);
        textView.setEnabled(true);
    }
}
