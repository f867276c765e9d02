/*
 * Splash screen that fades the start image in from half to full opacity over the given duration
 * (1000 ms here). When the fade ends, it opens HomeActivity with a slide transition and finishes
 * itself, so Back does not return to it.
 */
package com.jalnovia.report.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.jalnovia.report.R;

/**
 * 启动页
 */
public class StartActivity extends BaseActivity {
    private ImageView img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        img = (ImageView) findViewById(R.id.iv_start);
        Animation(1000);
    }

    private void Animation(int i) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
        alphaAnimation.setRepeatCount(0);
        // fillAfter keeps the image at full opacity once the fade ends.
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(i);
        img.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                System.out.println("动画开始...");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                System.out.println("动画重复...");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startActivity(new Intent(StartActivity.this, HomeActivity.class));
                finish();
                //打开另一个过渡效果的
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }

        });
    }

}
