/*
 * Shows the FAQ article list page by page and lets the user search it by title. initData fetches
 * page 1 on a background thread. Each page reply reaches myHandler as what 10002, is appended to
 * lastdatas, is shown through a new CommonQuestionAdapter, and its page count sets count.
 * LoadListView calls onLoad to fetch the next page until temp reaches count. A search reply, what
 * 10007, replaces the adapter's rows without touching lastdatas, so an empty search restores the
 * full list. Network calls run off the main thread, and results reach the views through myHandler
 * or, for ending a load, runOnUiThread.
 */
package com.jalnovia.report.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovia.report.R;
import com.jalnovia.report.activity.CommonQuestionDetailActivity;
import com.jalnovia.report.adapter.CommonQuestionAdapter;
import com.jalnovia.report.bean.CommonQuestionBody;
import com.github.kevinsawicki.http.HttpRequest;
import com.jalnovia.report.http.SignUtil;
import com.jalnovia.report.util.ParseUtil;
import com.jalnovia.report.view.LoadListView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonQuestionFragment extends BaseFragment implements LoadListView.IloadListener {

    private View mView;

    private LoadListView lv_common_question;
    private CommonQuestionAdapter mAdapter;
    private TextView tv_empty;
    private List<CommonQuestionBody> datas;
    private EditText search_text;
    private TextView cancel;
    public static final String SearchBar = "SearchBar";
    public static final String ActionBar = "ActionBar";
    /**
     * Static, so it is shared by every instance; the tv_right click sets it to SearchBar.
     */
    public static String status = "";
    /**
     * Page total as sent in the latest page reply; it is converted into count.
     */
    private String pageCount;
    /**
     * Every row of every page loaded so far. Search results never enter it, so it can restore the
     * list after a search.
     */
    private List<CommonQuestionBody> lastdatas;
    /**
     * Highest page number fetched so far; it starts at 1 because initData fetches page 1.
     */
    private int temp = 1;
    /**
     * Total pages reported by the server, 0 until the first page arrives. With count 0 and temp 1,
     * onLoad fetches nothing and does not end the load.
     */
    private int count;

    /**
     * Tags: -1 is a failed request or exception, 10002 is one page of the full list, and 10007 is
     * a search result.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the screen was left has nothing to show on.
            if (getActivity() == null) {
                return;
            }
            String result = (String) msg.obj;
            switch (msg.what) {
                case -1:
                    //刷新失败; a page that failed can be loaded again
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                    // Ends the loading footer so LoadListView can ask for more again.
                    lv_common_question.loadComplete();
                    break;
                case 10002:
                    //刷新成功
                    datas = ParseUtil.parseResultGetLists(result);
                    pageCount = ParseUtil.parseResultPageCount(result);
                    // Appends the page unless lastdatas already holds all of its rows, so a page
                    // delivered twice is not added twice. A page that only partly overlaps is
                    // still added whole.
                    if (!lastdatas.containsAll(datas))
                        lastdatas.addAll(datas);
                    // The rows now live in lastdatas, so this parsed list is no longer needed.
                    datas.clear();
                    // A new adapter is set for each page, which resets the list position.
                    // setSelection then moves back near the end: after a second ten-row page,
                    // lastdatas.size() is 20 and the selection is row 10, the first new row.
                    mAdapter = new CommonQuestionAdapter(getActivity(),lastdatas);
                    lv_common_question.setEmptyView(tv_empty);
                    lv_common_question.setAdapter(mAdapter);
                    lv_common_question.setSelection(lastdatas.size() -10);
                    lv_common_question.setInterface(CommonQuestionFragment.this);
                    mAdapter.notifyDataSetChanged();
                    // count is the page limit that onLoad compares temp against.
                    count = Integer.parseInt(pageCount);
                    lv_common_question.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(getActivity(), CommonQuestionDetailActivity.class);
                            // The tapped row is read from the current adapter, which may be
                            // holding search results, and its id and title go to the detail
                            // screen.
                            CommonQuestionBody body = (CommonQuestionBody) mAdapter.getItem(position);
                            intent.putExtra("id",body.getId());
                            intent.putExtra("title",body.getTitle());
                            startActivity(intent);
                        }
                    });
                    break;
                case 10007:
                    List<CommonQuestionBody> list = ParseUtil.parseResultGetLists(result);
                    // before the first page came, the results are the first rows shown
                    if (mAdapter == null) {
                        mAdapter = new CommonQuestionAdapter(getActivity(), list);
                        lv_common_question.setAdapter(mAdapter);
                    }
                    // Search results replace the shown rows, while lastdatas keeps the full list
                    // for later.
                    mAdapter.setDatas(list);
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views must be found before initData starts the request, because the reply's handler
        // writes to lv_common_question and tv_empty.
        mView = inflater.inflate(R.layout.fragment_common_question, null);
        initView();
        initData();
        return mView;
    }

    private void initView() {
        initHeader();
        lv_common_question = (LoadListView) mView.findViewById(R.id.lv_common_question);
        tv_empty = (TextView)mView.findViewById(R.id.tv_empty);

    }


    private void initData() {
        // Created before the first request, because the 10002 handler appends into it.
        lastdatas = new ArrayList<>();
        getCommonQuestionThread();
    }

    @Override
    public void onClick(View v) {
        // tv_cancel hides the keyboard, then searches the trimmed text, or with empty text
        // restores the full list. With empty text and no adapter yet, nothing changes.
        switch (v.getId()) {
            case R.id.tv_cancel:
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                String text = search_text.getText().toString().trim();
                if (!TextUtils.isEmpty(text)){
                    getSearchQuestionThread(text);
                }else if (mAdapter != null) {
                    mAdapter.setDatas(lastdatas);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            // Clears the search field and marks status as SearchBar.
            case R.id.tv_right:
                search_text.setText("");
                status = SearchBar;
                break;
        }
    }

    private void initHeader() {
        search_text = (EditText) mView.findViewById(R.id.et_input_search);
        cancel = (TextView) mView.findViewById(R.id.tv_cancel);
        cancel.setOnClickListener(this);
        TextView header = (TextView) mView.findViewById(R.id.tv_header);
        header.setText(getString(R.string.common_question));
        ImageView iv_back_view = (ImageView) mView.findViewById(R.id.iv_back_view);
        iv_back_view.setVisibility(View.GONE);
        ImageView iv_back = (ImageView) mView.findViewById(R.id.iv_back);
        iv_back.setVisibility(View.GONE);
        // The back icon is hidden, and a click on it matches no case in onClick.
        iv_back.setOnClickListener(this);
        // All three callbacks are empty, so typing alone never triggers a search; only tv_cancel
        // does.
        search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Any exception from the search becomes a -1 message carrying a network error text, which the
     * handler shows as a toast.
     */
    private void getSearchQuestionThread(final String text){
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    getSearchQuestion(text);
                } catch (Exception e) {
                    e.printStackTrace();
                    myHandler.sendMessage(myHandler.obtainMessage(-1, "网络异常,请稍后重试"));
                }

            }
        }).start();
    }
    /**
     * Always asks for page 1 of category FAQ filtered by title. Status 200 is tagged 10007 for the
     * handler, and anything else is tagged -1 with the server body.
     */
    private void getSearchQuestion(String text) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("categoryId", "FAQ");
        params.put("title", text);
        params.put("pageNum", "1");

        Map<String, String> headerMap = SignUtil.getHeaderMap(params);

        String url = SignUtil.getUrl("https://report.example/ApiServer/api/article/articles.n", params);
        HttpRequest request = HttpRequest.get(url)
                .contentType("application/json")
                .header("timestamp", headerMap.get("timestamp"))
                .header("Authorization", headerMap.get("Authorization"));
        int code = request.code();
        String result = request.body();
        Message msg = new Message();
        msg.obj = result;
        if (code == HttpURLConnection.HTTP_OK) {
            msg.what = 10007;
        } else {
            msg.what = -1;
        }
        myHandler.sendMessage(msg);
    }
    private void getCommonQuestionThread() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    getCommonQuestion();
                } catch (Exception e) {
                    e.printStackTrace();
                    myHandler.sendMessage(myHandler.obtainMessage(-1, "网络异常,请稍后重试"));
                }

            }
        }).start();
    }

    /**
     * First page of the FAQ list; status 200 is tagged 10002, the same tag later pages use, so the
     * handler treats all pages alike.
     */
    private void getCommonQuestion() {
        Map<String, String> params = new HashMap<String, String>();

        params.put("categoryId", "FAQ");
        params.put("pageNum", "1");

        Map<String, String> headerMap = SignUtil.getHeaderMap(params);

        String url = SignUtil.getUrl("https://report.example/ApiServer/api/article/articles.n", params);
        HttpRequest request = HttpRequest.get(url)
                .contentType("application/json")
                .header("timestamp", headerMap.get("timestamp"))
                .header("Authorization", headerMap.get("Authorization"));
        int code = request.code();
        String result = request.body();
        Message msg = new Message();
        msg.obj = result;
        if (code == HttpURLConnection.HTTP_OK) {
            msg.what = 10002;
        } else {
            msg.what = -1;
        }
        myHandler.sendMessage(msg);
    }
    /**
     * Same signed request as getCommonQuestion but for the given page number. Its replies are also
     * tagged 10002, so they are appended to lastdatas.
     */
    private void getMoreCommonQuestion(String pageNum) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("categoryId", "FAQ");
        params.put("pageNum", pageNum);

        Map<String, String> headerMap = SignUtil.getHeaderMap(params);

        String url = SignUtil.getUrl("https://report.example/ApiServer/api/article/articles.n", params);
        HttpRequest request = HttpRequest.get(url)
                .contentType("application/json")
                .header("timestamp", headerMap.get("timestamp"))
                .header("Authorization", headerMap.get("Authorization"));
        int code = request.code();
        String result = request.body();
        Message msg = new Message();
        msg.obj = result;
        if (code == HttpURLConnection.HTTP_OK) {
            msg.what = 10002;
        } else {
            msg.what = -1;
        }
        myHandler.sendMessage(msg);
    }

    /**
     * Assigns status the value it already holds, so status is the same after the call as before.
     */
    public void onKeyDown() {
        if (SearchBar.equals(status)){
            status = SearchBar;
        }
    }

    /**
     * Called by LoadListView when more rows are wanted. getMoreCommonQuestion blocks, so the work
     * runs on a new thread.
     */
    @Override
    public void onLoad() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // temp never passes count; with count 3, two loads fetch pages 2 and 3, and
                    // the load that reaches 3 also ends loading. A page counts once it came.
                    if (count > temp) {
                        // If the request throws, temp is not advanced and the next load asks for
                        // the same page again. A non-200 reply still advances temp because a -1
                        // message was sent.
                        getMoreCommonQuestion((temp + 1) + "");
                        temp++;
                    }
                    if (count == temp) {
                        // loadComplete touches the list view, so it has to run on the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lv_common_question.loadComplete();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failure text goes through the handler, which also ends the load so
                    // scrolling can try again.
                    myHandler.sendMessage(myHandler.obtainMessage(-1, "网络异常,请稍后重试"));
                }
            }
        }).start();
    }
}
