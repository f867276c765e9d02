/*
 * Routes each launch: if the guide has already been shown, it opens StartActivity, otherwise
 * GuidePageActivity. Either way it applies a slide transition and finishes itself, so it never
 * stays in the back stack.
 */
package com.jalnovia.report.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jalnovia.report.R;
import com.jalnovia.report.util.PreferenceUtil;

/**
 * 判读是否第一次启动，有进行分发
 */
public class StartSelectorActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //判断第一次启动
        if (PreferenceUtil.getIsGuided(this)) { // 已引导过，不是第一次启动
            startActivity(new Intent(this, StartActivity.class));
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            finish();
        } else {
            // 如果是第一次启动,进入引导页
            startActivity(new Intent(this, GuidePageActivity.class));
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Debug log only; the screen has already called finish in onCreate.
        Log.d("-->", "StartSelectorActivity.onStart");
    }
}
