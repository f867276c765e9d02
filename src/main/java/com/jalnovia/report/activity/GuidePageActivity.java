/*
 * Runs a three-page swipe guide with a consent dialog for the user agreement and privacy policy on
 * top of it. findViews inflates the pages, setData hands them to GuidePageAdapter, and each page
 * selection marks the matching one of three dots. The start button on the last page records that
 * the guide was seen and moves on to HomeActivity. initDialog shows a dialog that Back does not
 * close. Agreeing requires the checkbox and then stores three preference flags and calls initThird
 * on the application; disagreeing ends the process.
 */
package com.jalnovia.report.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewpager.widget.ViewPager;

import com.jalnovia.report.R;
import com.jalnovia.report.adapter.GuidePageAdapter;
import com.jalnovia.report.application.NetworkApplication;
import com.jalnovia.report.util.MySharedpreferences;
import com.jalnovia.report.util.PreferenceUtil;

import java.util.ArrayList;

public class GuidePageActivity extends BaseActivity {

    private ViewPager viewPager;
    private LinearLayout dotLayout;
    private ImageView ivStart;
    /**
     * Index of the selected page, updated in onPageSelected.
     */
    private int currentItem = 0; // 当前图片的索引号
    private ArrayList<View> pageViews;
    private ArrayList<View> dotViewsList;
    private GuidePageAdapter adapter;
    /**
     * Third guide page, kept so its start button can be looked up before the page is shown.
     */
    private View view;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViews();
        setData();
        setListener();
        // The consent dialog is built after the pager is set up, so it opens above pages that are
        // already in place.
        initDialog(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen made again (a configuration change) shows its own dialog.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    private void findViews() {
        LayoutInflater inflater = getLayoutInflater();
        view = inflater.inflate(R.layout.view_guide_page_two, null);
        viewPager = findViewById(R.id.viewPager_guide_page);
        // ivStart belongs to the inflated third page, not to the activity layout, so it must be
        // found through view.
        ivStart = view.findViewById(R.id.iv_start);
        pageViews = new ArrayList<View>();
        // Page order is index order: the start layout is page 0, and the dot at the same index in
        // dotViewsList is marked when that page is selected.
        pageViews.add(inflater.inflate(R.layout.activity_start, null));
        pageViews.add(inflater.inflate(R.layout.view_guide_page_one, null));
        pageViews.add(view);
    }



    private void setData() {

        // 设置底部小点
        dotLayout = findViewById(R.id.dotLayout_guide);
        dotViewsList = new ArrayList<View>();
        // 得到小点图片
        View dot0 = findViewById(R.id.v_dot_guide);
        View dot1 = findViewById(R.id.v_dot1_guide);
        View dot2 = findViewById(R.id.v_dot2_guide);

        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mParams.leftMargin = 10; // 设置点点点view的左边距
        mParams.rightMargin = 10; // 设置点点点view的右边距
        dotViewsList.add(dot0);
        dotViewsList.add(dot1);
        dotViewsList.add(dot2);
        // 初始化adapter
        adapter = new GuidePageAdapter(pageViews);
        viewPager.setAdapter(adapter);

    }

    private void setListener() {

        // setOnPageChangeListener keeps a single listener, so setting another would replace this
        // one.
        viewPager.setOnPageChangeListener(new MyPageChangeListener());

        // 开始按钮的点击监听事件
        ivStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guided flag is saved before HomeActivity starts, so it is already stored
                // when this screen finishes.
                PreferenceUtil.saveIsGuided(GuidePageActivity.this,true);
                Intent it = new Intent(GuidePageActivity.this,HomeActivity.class);
                startActivity(it);

                // 设置动画
                overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
                // finish takes the guide off the back stack, so Back from HomeActivity does not
                // return here.
                finish();
            }
        });
    }

    /**
     * Any earlier dialog is dismissed first, so only one consent dialog is open at a time.
     */
    public void initDialog(Activity activity) {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setOnKeyListener((dialog, keyCode, event) -> {
                // The first Back key event is consumed here. Repeated events return false, and
                // with setCancelable(false) the dialog still stays open.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ){
                    return true;
                }
            return false;
        });

        builder.setCancelable(false);
        alertDialog = builder.create();
        // This local view shadows the field that holds the third guide page.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_init_private, null);
        TextView tv_update = view.findViewById(R.id.tv_update);
        TextView tv_click = view.findViewById(R.id.tv_click);
        TextView tv_content = view.findViewById(R.id.tv_content);
        TextView tv_disagree = view.findViewById(R.id.tv_disagree);
        AppCompatCheckBox acb_policy = view.findViewById(R.id.acb_policy);

        String text1 = "我已阅读并同意《用户协议》和《隐私政策》";
        SpannableStringBuilder textStyle = new SpannableStringBuilder(text1);
        //设置前景色(即文字颜色)为红色
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
        // Offsets 7–13 and 14–20 cover the two bracketed titles in text1, six characters each
        // including the brackets. Changing the wording means recounting them.
        textStyle.setSpan(colorSpan, 7, 7 + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod routes taps to the ClickableSpans. Without it the titles would show
        // in red but not respond.
        tv_click.setMovementMethod(LinkMovementMethod.getInstance());
        TextClick1 textClick1 = new TextClick1();
        textStyle.setSpan(textClick1, 7, 7 + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.RED);
        textStyle.setSpan(colorSpan1, 14, 14 + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 当TextView里面包含多个可点击区域时要给TextView设置如下方法
        tv_click.setMovementMethod(LinkMovementMethod.getInstance());
        TextClick textClick2 = new TextClick();
        textStyle.setSpan(textClick2, 14, 14 + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_click.setText(textStyle);
        // Lets the long consent text scroll inside its own view.
        tv_content.setMovementMethod(ScrollingMovementMethod.getInstance());

        // A transparent highlight keeps a tapped title from being shaded.
        avoidHighlightColor(tv_click);

        tv_update.setOnClickListener(view1 -> {
            // If the box is unticked, only a toast asks the user to tick it, and the dialog stays
            // open.
            if (!acb_policy.isChecked()) {
                showToast("请勾选 '我已阅读并同意《用户协议》和《隐私政策》'");
            } else {
                alertDialog.dismiss();
                // Nulling the field after dismissal leaves nothing for onDestroy or a later
                // initDialog to dismiss again.
                alertDialog = null;
                // All three flags are stored before initThird runs.
                MySharedpreferences.putBoolean("isInitPrivate",true);
                MySharedpreferences.putBoolean("isAgreeAgreement",true);
                MySharedpreferences.putBoolean("isAgreeAgreementCheck",true);

                NetworkApplication networkApplication = (NetworkApplication) getApplicationContext();
                networkApplication.initThird();
            }

        });
        // Declining ends the whole process with status 0, not just this screen.
        tv_disagree.setOnClickListener(view12 -> System.exit(0));
        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * Span over the first bracketed title; it opens the user agreement page.
     */
    private class TextClick1 extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            jumpToWebPage("https://www.app.example/html/UserProtocol.html", "用户协议");
        }
    }

    /**
     * Span over the second bracketed title; it opens the privacy policy page.
     */
    private class TextClick extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            jumpToWebPage("https://www.app.example/html/PrivacyPolicy.html", "隐私政策");
        }
    }

    private void jumpToWebPage(String url, String headerTitle) {
        Intent intent = new Intent(this, WebViewSimpleActivity.class);
        // The extras are sent under these keys exactly as spelled.
        intent.putExtra("webvew_url", url);
        intent.putExtra("webvew_header_title", headerTitle);
        startActivity(intent);
    }



    private void avoidHighlightColor(View view) {
        if (view instanceof TextView)
            ((TextView) view).setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * 定义viewpager的监听
     */
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Set false when a drag starts (state 1) and true when the pager settles (state 2); state
         * 0 leaves it unchanged.
         */
        boolean isAutoPlay = false;

        /**
         * 当滑动状态改变时调用
         */
        public void onPageScrollStateChanged(int state) {
            // state==1的时候表示正在滑动，state==2的时候表示滑动完毕了，state==0的时候表示什么都没做，就是停在那
            switch (state) {
                case 1:// 手势滑动
                    isAutoPlay = false;
                    break;
                case 2:// 界面切换
                    isAutoPlay = true;
                    break;
                case 0:// 滑动结束
            }
        }

        /**
         * 这个方法在稍微滑动的时候就会调用 方法在动画(滑动)完成后就不会调用,position:当前的页面,positionOffset:页面偏移的百分比,positionOffsetPixels:页面偏移的像素位置
         */
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * 当前的页面(要过渡到的页面)
         */
        public void onPageSelected(int position) {
            currentItem = position;
            // Example: selecting page 2 gives dot 2 the selected drawable and resets dots 0 and 1,
            // so exactly one dot is marked after each selection.
            for (int i = 0; i < dotViewsList.size(); i++) {
                if (i == position) {
                    // 选中的图片
                    dotViewsList.get(position)
                            .setBackgroundResource(R.drawable.guide_page_lvquan);
                } else {
                    // 未选中的图片
                    dotViewsList.get(i).setBackgroundResource(
                            R.drawable.guide_page_huiquan);
                }
            }
        }

    }
    public void showToast(String message) {
        // runOnUiThread makes this callable from any thread; on the main thread the toast is shown
        // at once.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }
}
