/*
 * Shows one FAQ article and a list of related questions, each fetched on its own background thread
 * with a signed GET request. onCreate stores the id and title extras, binds the views, then starts
 * up to two requests. Each worker posts a Message to myHandler, and its what value picks the
 * branch: 10002 fills the detail texts, 10007 builds the related list, and -1 shows the message
 * text as a toast. Tapping a related question replaces id and title and reruns the same loading
 * path on this screen, without starting a new activity.
 */
package com.jalnovia.report.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovia.report.R;
import com.jalnovia.report.adapter.CommonQuestionAdapter;
import com.jalnovia.report.bean.CommonQuestionBody;
import com.jalnovia.report.bean.CommonQuestionDetailResponse;
import com.github.kevinsawicki.http.HttpRequest;
import com.jalnovia.report.http.SignUtil;
import com.jalnovia.report.util.ParseUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonQuestionDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Article id, sent as the detail request's "id" parameter and passed to the related-list
     * filter. It is replaced when a related item is tapped.
     */
    private String id;
    /**
     * Title, sent as the related request's "title" parameter. An empty or missing value skips that
     * request.
     */
    private String title;

    private TextView title_tv;
    private TextView content_tv;
    private ListView listView;
    private LinearLayout linearLayout;

    private CommonQuestionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        id = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");

        // The layout must be set before initView, because findViewById returns views only from the
        // current content.
        setContentView(R.layout.activity_common_question_detail);

        initView();

        // initData runs last so the views the handler writes into are already bound.
        initData();

    }

    private void initHeader() {

        TextView tv_header = findViewById(R.id.tv_header);
        tv_header.setText(getString(R.string.common_question));

        findViewById(R.id.iv_back_view).setVisibility(View.VISIBLE);

        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);

    }

    private void initView() {

        initHeader();

        title_tv = findViewById(R.id.common_question_detail_title);
        content_tv = findViewById(R.id.common_question_detail_content);
        listView = findViewById(R.id.common_question_detail_lv);
        linearLayout = findViewById(R.id.common_question_detail_ll);

    }



    /**
     * Each request starts only when its key is non-empty. With no id, the title and content views
     * keep their layout text; with no title, the related section keeps its layout visibility. The
     * two threads run independently, so their results may be applied in either order.
     */
    private void initData() {
        if (!TextUtils.isEmpty(id)) {
            getQuestionDetailThread();
        }
        if (!TextUtils.isEmpty(title)) {
            getRelatedQuestionThread();
        }
    }

    /**
     * A failed request is shown as a network error; the screen stays as it was.
     */
    private void getQuestionDetailThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getQuestionDetail();
                } catch (Exception e) {
                    e.printStackTrace();
                    myHandler.sendMessage(myHandler.obtainMessage(-1, "网络异常,请稍后重试"));
                }
            }
        }).start();
    }

    /**
     * A failure here is only printed, not shown, so the related section simply stays as it was.
     */
    private void getRelatedQuestionThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getRelatedQuestion();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void getQuestionDetail() {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("id", id);
        // The timestamp and Authorization headers come from SignUtil working on the same paramsMap
        // that getUrl turns into the query string.
        Map<String, String> headerAuthorization = SignUtil.getHeaderMap(paramsMap);
        HttpRequest httpRequest = HttpRequest.get(SignUtil.getUrl("https://www.app.example/ApiServer/api/article/article.n", paramsMap))
                .contentType("application/json")
                .header("timestamp", headerAuthorization.get("timestamp"))
                .header("Authorization", headerAuthorization.get("Authorization"));
        // code() sends the request and blocks this worker thread until the status arrives; body()
        // then reads the response text.
        int code = httpRequest.code();
        String body = httpRequest.body();
        Message msg = new Message();
        msg.obj = body;
        // Any status other than 200 posts -1 with the server's body as msg.obj, so the toast shows
        // that body rather than the fixed network-error text.
        if (code == HttpURLConnection.HTTP_OK) {
            msg.what = 10002;
        } else {
            msg.what = -1;
        }
        myHandler.sendMessage(msg);
    }

    private void getRelatedQuestion() {
        Map<String, String> paramsMap = new HashMap<>();
        // The category is fixed and only page 1 is requested, so only related questions from that
        // first page can be offered.
        paramsMap.put("categoryId", "FAQ");
        paramsMap.put("title", title);
        paramsMap.put("pageNum", "1");
        Map<String, String> headerAuthorization = SignUtil.getHeaderMap(paramsMap);
        HttpRequest httpRequest = HttpRequest.get(SignUtil.getUrl("https://www.app.example/ApiServer/api/article/articles.n", paramsMap))
                .contentType("application/json")
                .header("timestamp", headerAuthorization.get("timestamp"))
                .header("Authorization", headerAuthorization.get("Authorization"));
        int code = httpRequest.code();
        String body = httpRequest.body();
        Message msg = new Message();
        msg.obj = body;
        if (code == HttpURLConnection.HTTP_OK) {
            msg.what = 10007;
        } else {
            msg.what = -1;
        }
        myHandler.sendMessage(msg);
    }

    private void setRelatedQuestionShow(String body) {
        List<CommonQuestionBody> allList = ParseUtil.parseResultGetLists(body);
        if (allList != null) {
            List<CommonQuestionBody> relatedQuestionList = ParseUtil.getRelatedQuestionList(allList, id);
            // A null or empty filtered list hides the whole related section. A null parse result,
            // checked above, leaves the section unchanged.
            if (relatedQuestionList == null || relatedQuestionList.size() <= 0) {
                linearLayout.setVisibility(View.GONE);
                return;
            }
            linearLayout.setVisibility(View.VISIBLE);
            // A new adapter and click listener are installed on every successful related response,
            // replacing the previous ones.
            adapter = new CommonQuestionAdapter(this, relatedQuestionList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CommonQuestionBody body = (CommonQuestionBody) adapter.getItem(position);
                    // The listener's own id parameter shadows the field, which is why the fields
                    // are written through CommonQuestionDetailActivity.this.
                    CommonQuestionDetailActivity.this.id = body.getId();
                    CommonQuestionDetailActivity.this.title = body.getTitle();
                    // Rerunning initData with the tapped item's id and title reloads both the
                    // detail and the related list for it.
                    initData();
                }
            });
        }
    }

    /**
     * A Handler built with no Looper argument binds to the constructing thread, here the main
     * thread, so its branches may touch views. The workers only post Messages to it.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String body = (String) msg.obj;
            int code = msg.what;
            switch (code) {
                case 10002:
                    setQuestionDetailShow(body);
                    break;
                case 10007:
                    setRelatedQuestionShow(body);
                    break;
                // Both a non-200 response and a thrown exception in the detail request arrive
                // here, with their text in msg.obj.
                case -1:
                    Toast.makeText(CommonQuestionDetailActivity.this, body, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void setQuestionDetailShow(String body) {
        // A null parse result leaves both text views as they were.
        CommonQuestionDetailResponse detailResponse = ParseUtil.parseResultGetDetail(body);
        if (detailResponse != null) {
            title_tv.setText(detailResponse.getTitle());
            content_tv.setText(detailResponse.getContent());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The back icon closes the screen after the base class has handled the click.
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

}
