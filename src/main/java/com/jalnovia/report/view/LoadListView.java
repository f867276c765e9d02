/*
 * A ListView that asks a listener for more rows when scrolling stops with the end of the list in
 * view. onScroll records where the visible rows end and how many rows there are, and
 * onScrollStateChanged compares the two once the list is idle. When they match it sets isLoading,
 * shows the footer's inner layout and calls onLoad. The caller registers the listener with
 * setInterface and calls loadComplete when data arrives, which clears the flag and hides the
 * footer again.
 */
package com.jalnovia.report.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.jalnovia.report.R;

/**
 * 自定义加载更多ListView
 */
@SuppressWarnings("ALL")
public class LoadListView extends ListView implements AbsListView.OnScrollListener {

    private View footer;//底部布局

    /**
     * One past the index of the last visible row; for example, first 5 plus 10 visible gives 15,
     * which triggers loading when the total is 15.
     */
    int lastVisibleItem;//最后一个可见的item
    int totalItemCount;//总数量
    /**
     * Makes sure one stop at the end fires onLoad only once, until loadComplete clears it.
     */
    boolean isLoading;//是否正在加载
    IloadListener iLoadListener;

    public LoadListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);

    }

    public LoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoadListView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * 加载底部布局
     */
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        footer = inflater.inflate(R.layout.common_question_item_footer, null);
        // The footer row always stays in the list; only this inner layout switches between GONE
        // and VISIBLE.
        footer.findViewById(R.id.ll_common_question_item_footer).setVisibility(View.GONE);
        this.addFooterView(footer);
        this.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //滑到底部后自动加载，判断listview已经停止滚动并且最后可视的条目等于adapter的条目
        if(totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE){
            if(!isLoading){
                isLoading = true;
                footer.findViewById(R.id.ll_common_question_item_footer).setVisibility(View.VISIBLE);
                iLoadListener.onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the footer row, so the two values are equal once the footer is
        // on screen.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    //接口回调
    public interface IloadListener {
        void onLoad();
    }

    public void setInterface(IloadListener iLoadListener) {
        this.iLoadListener = iLoadListener;
    }

    //加载完毕
    public void loadComplete() {
        isLoading = false;
        footer.findViewById(R.id.ll_common_question_item_footer).setVisibility(View.GONE);
    }
}
