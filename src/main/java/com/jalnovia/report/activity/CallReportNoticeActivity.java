/*
 * Shows a header with a back button and, below it, the text of the bundled asset call_110.txt;
 * tapping back finishes the screen. readFileFromAssets copies the asset stream into a byte buffer
 * in 1 KB chunks and decodes it with the platform default charset. It returns null for a null
 * argument or on IOException.
 */
package com.jalnovia.report.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovia.report.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CallReportNoticeActivity extends Activity implements View.OnClickListener{
    private  TextView textView;
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_report);
        initView();
    }
    private void initHeader(){
        TextView header = (TextView)findViewById(R.id.tv_header);
        header.setText(getString(R.string.right_way_4_report));
        ImageView iv_back_layout = (ImageView)findViewById(R.id.iv_back_view);
        iv_back_layout.setVisibility(View.VISIBLE);
        ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
    }
    public void initView(){
        initHeader();
        textView = (TextView) findViewById(R.id.tv_call_110_notice);
        // The whole text is read on the main thread before it is shown.
        String str = readFileFromAssets(this,"call_110.txt");
        textView.setText(str);
    }

    /**
     * 读取assets文件夹下的txt文件，返回字符串
     */
    public String readFileFromAssets(Context context, String fileName){
        if(context == null || fileName == null) return null;
        try {
            InputStream is = context.getAssets().open(fileName);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Each read returns up to 1024 bytes and the loop ends at -1; for example, a 2500-byte
            // file is written as 1024, 1024 and 452.
            byte[] data = new byte[1024];
            int len = 0;
            while ((len = is.read(data)) != -1) {
                os.write(data, 0, len);
            }
            os.close();
            is.close();
            // Decodes with the platform default charset, so the asset's encoding must match it.
            return os.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
