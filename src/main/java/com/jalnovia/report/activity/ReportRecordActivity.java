/*
 * Lists the user's reported cases, fetched page by page with a signed HTTP GET, and opens a chat
 * for cases that allow replies. Each request runs on a new thread and posts its response body to
 * myHandler: what is 10002 for HTTP 200 and -1 otherwise. The handler dismisses the spinner,
 * parses the body into mData through parseResult, and on success setData appends it to lastData
 * and rebuilds the list adapter. LoadListView calls onLoad to fetch the next page while temp is
 * below pageCount. Returning from a chat reloads from page one.
 */
package com.jalnovia.report.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovia.report.R;
import com.jalnovia.report.adapter.ReportRecordAdapter;
import com.jalnovia.report.bean.ReportRecord;
import com.github.kevinsawicki.http.HttpRequest;
import com.jalnovia.report.http.SignUtil;
import com.jalnovia.report.util.PreferenceUtil;
import com.jalnovia.report.view.LoadListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportRecordActivity extends BaseActivity implements LoadListView.IloadListener {

    private Activity mActivity;
    private LoadListView lv_report_record;
    /**
     * Records parsed from the most recent response; lastData holds every page accumulated so far
     * and is what the list shows.
     */
    private List<ReportRecord> mData;
    /**
     * Static, so one spinner is shared by every instance of this screen.
     */
    private static AlertDialog mAlertDialog;
    private ReportRecordAdapter mReportRecordAdapter;
    private List<ReportRecord> lastData;
    private int mPageNum;
    /**
     * pageCount comes from the server response; temp is the last page number requested, starting
     * at 1.
     */
    private int pageCount;
    private int temp = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_record);

        mActivity = this;
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The spinner is static: left showing, it would hold this screen's window.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    private void initView() {
        initHeader();
        lv_report_record = (LoadListView) findViewById(R.id.lv_report_record);
        lv_report_record.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes lastData, the same list handed to the adapter; rows whose
                // isAllowReply is not 1 ignore the tap.
                if (lastData.get(position).getIsAllowReply() == 1) {
                    ReportRecord reportRecord = lastData.get(position);
                    Intent intent = new Intent(mActivity, ChatActivity.class);
                    intent.putExtra("reportrecord_activity_2_chat_activity_caseid", reportRecord.getCaseId());
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * 从其他页面返回后重新加载记录
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request and result code, so coming back from ChatActivity always
        // refetches page one.
        initData();
    }

    private void initHeader() {
        TextView tv_header = (TextView) findViewById(R.id.tv_header);
        tv_header.setText(getString(R.string.report_record));
        ImageView iv_back_view = (ImageView) findViewById(R.id.iv_back_view);
        iv_back_view.setVisibility(View.VISIBLE);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
    }

    private void initData() {
        // Resetting the list and the page counter makes the reload start over from page 1.
        lastData = new ArrayList<ReportRecord>();
        temp = 1;
        startRecordThread();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private void startRecordThread() {
        //loading
        ReportRecordActivity.showCircleProgress(mActivity);
        new Thread(new Runnable() {
            public void run() {
                try {
                    reportRecord();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures become a -1 message whose text is toasted. parseResult also
                    // receives that text, and because it is not JSON the parse fails inside its
                    // own catch, leaving the data unchanged.
                    myHandler.sendMessage(myHandler.obtainMessage(-1, "网络异常,请稍后重试"));
                }
            }
        }).start();
    }

    public static void dismissCircleProgress(Activity context) {
        // When the activity is finishing, the dialog is left alone here; onDestroy clears it.
        if (context.isFinishing()) {
            return;
        }
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    public static void showCircleProgress(Activity context) {

        if (context.isFinishing()) {
            return;
        }
        // Only one spinner is shown at a time; a second call while it is showing does nothing.
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            return;
        }
        mAlertDialog = new AlertDialog.Builder(context).create();
        mAlertDialog.show();
        mAlertDialog.setContentView(R.layout.progress_bar_circle);
    }

    /**
     * Built without a Looper argument, so it binds to the thread that constructs the activity, the
     * main thread. Messages from the worker threads are therefore handled on the UI thread.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissCircleProgress(mActivity);
            String res = (String) msg.obj;
            // Parsing runs for both success and failure, but the list is updated only for 10002.
            parseResult(res);
            switch (msg.what) {
                case -1:
                    Toast.makeText(mActivity, res, Toast.LENGTH_SHORT).show();
                    break;
                case 10002:
                    setData();
                    break;
            }
        }
    };

    private void reportRecord() {
        Map<String, String> map = new HashMap<String, String>();
        String mAccessToken = PreferenceUtil.getAuthor(mActivity).access_token;

        String url = "https://api.example/ApiServer/api/alarm/reportedCases.n";
        map.put("access_token", mAccessToken);
        // This request always asks for page 1; later pages go through moreReportRecord.
        map.put("pageNum", "1");
        // The headers and the final URL are both derived from the same parameter map.
        Map<String, String> headerMap = SignUtil.getHeaderMap(map);
        String finalurl = SignUtil.getUrl(url, map);

        HttpRequest request = HttpRequest.get(finalurl).header("timestamp", headerMap.get("timestamp")).header("Authorization", headerMap.get("Authorization"));
        // code() performs the blocking request on the calling thread, which is why it runs on a
        // worker thread.
        int code = request.code();
        String body = request.body();
        Message msg = new Message();
        msg.obj = body;
        if (code == HttpURLConnection.HTTP_OK) {
            msg.what = 10002;
        } else {
            msg.what = -1;
        }
        myHandler.sendMessage(msg);
    }

    /**
     * 获得更多报警记录
     */
    private void moreReportRecord(String pageNum) {
        Map<String, String> map = new HashMap<String, String>();

        String mAccessToken = PreferenceUtil.getAuthor(mActivity).access_token;

        String url = "https://api.example/ApiServer/api/alarm/reportedCases.n";
        map.put("access_token", mAccessToken);
        map.put("pageNum", pageNum);
        Map<String, String> headerMap = SignUtil.getHeaderMap(map);
        String finalurl = SignUtil.getUrl(url, map);

        HttpRequest request = HttpRequest.get(finalurl).header("timestamp", headerMap.get("timestamp")).header("Authorization", headerMap.get("Authorization"));
        int code = request.code();
        String body = request.body();
        Message msg = new Message();
        msg.obj = body;
        if (code == HttpURLConnection.HTTP_OK) {
            msg.what = 10002;
        } else {
            msg.what = -1;
        }
        myHandler.sendMessage(msg);

    }

    @Override
    public void parseResult(String result) {
        super.parseResult(result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.optJSONArray("result");
            // A missing or empty result array leaves mData and pageCount as they were.
            if (jsonArray != null && jsonArray.length() > 0) {
                mData = new ArrayList<ReportRecord>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    ReportRecord reportRecord = new ReportRecord(
                            object.optString("caseId"),
                            object.optString("timeOfCase"),
                            object.optString("statusId"),
                            object.optInt("isAllowReply"),
                            object.optString("address"),
                            object.optString("description"),
                            object.optString("imageAttachmentId"));
                    mData.add(reportRecord);
                }
                pageCount = jsonObject.optInt("pageCount");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setData() {
        if (mData != null && mData.size() > 0) {
            // A page whose records are all already present is not appended again.
            if (!lastData.containsAll(mData)) {
                lastData.addAll(mData);
                mData.clear();
            }
            // A new adapter is built for every page, with the whole accumulated list.
            mReportRecordAdapter = new ReportRecordAdapter(mActivity);
            mReportRecordAdapter.setData(lastData);
            lv_report_record.setAdapter(mReportRecordAdapter);
            //默认显示最后10条
            lv_report_record.setSelection(lastData.size() - 10);
            // The load listener is attached only after the first page arrives, so onLoad cannot
            // fire on an empty list.
            lv_report_record.setInterface(this);
            mReportRecordAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTokenRefreshed() {
        // Re-runs the first-page request; unlike initData, it does not reset lastData or temp.
        startRecordThread();
    }

    @Override
    public void onLoad() {
        // Example with pageCount 3: the first onLoad makes temp 2 and fetches page 2. The next
        // makes temp 3 and fetches page 3, and in that same call pageCount == temp, so loading is
        // marked complete.
        if (pageCount > temp) {
            temp++;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        moreReportRecord("" + temp);
                    } catch (Exception e) {
                        e.printStackTrace();
                        myHandler.sendMessage(myHandler.obtainMessage(-1, "网络异常,请稍后重试"));
                    }
                }
            }).start();
        }
        if (pageCount == temp) {
            // loadComplete is run on the main thread because it touches the list view.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lv_report_record.loadComplete();
                }
            });
        }
    }
}
