/*
 * A ListView with a pull-down header that triggers a refresh and a footer that triggers loading
 * more rows. onTouchEvent tracks a vertical drag that starts with the header row at the top. It
 * moves the header through its top padding by half the finger distance and steps through the idle,
 * pull, release and refreshing states, which switchViewState shows in the header's arrow, text and
 * progress bar. Releasing in the release state calls onRefresh, and the caller ends that state
 * with onRefreshComplete. onScrollStateChanged calls onLoadMore when scrolling stops with the last
 * row shown, guarded by isNeedLoadMore and isLoadFull, which the caller resets with
 * onLoadComplete, onNoMore or setResultSize.
 */
package com.jalnovia.report.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnovia.report.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 定制化的ListView, 实现下拉刷新以及上拉加载更多功能. <br>
 * 功能: <br>
 * 1. 下拉可以刷新, 刷新结束后, 显示最后刷新的时间.
 * 2. 上拉可以加载更多数据, 并可根据返回的结果显式不同的视图.
 */

public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

    /*刷新状态*/
    private static final int STATE_IDLE = 0;//初始状态
    private static final int STATE_PULL_TO_REFRESH = 1;//下拉刷新状态
    private static final int STATE_RELEASE_TO_REFRESH = 2;//松开刷新状态
    private static final int STATE_REFRESHING = 3;//正在刷新状态
    /*下拉比率, 手指移动距离除以该值作为头部下拉距离*/
    private static final int RATIO = 2;
    /**
     * Set just before onLoadMore is fired and cleared by onLoadComplete or onNoMore; while it is
     * true, another idle stop at the bottom fires nothing.
     */
    private boolean isNeedLoadMore;//是否需要加载更多标志位, 当正在更新数据时, 则为true.
    /**
     * Set by onNoMore or by a short page in setResultSize, and cleared by a full page or by
     * resetLoadFooter after each refresh.
     */
    private boolean isLoadFull;//加载完毕标志位, 当加载更多返回的数据小于每页的条数时, 则为true.

    private LayoutInflater mInflater;
    private RotateAnimation mFlipAnimation;//逆时针旋转动画
    private RotateAnimation mReverseFlipAnimation;//顺时针旋转动画

    private View mRefreshView;//下拉刷新视图
    private View mLoadingView;//加载更多视图
    private ImageView mRefreshViewImage;
    private ProgressBar mRefreshViewProgress;
    private ProgressBar mLoadingViewProgress;
    private TextView mRefreshViewText;
    private TextView mRefreshViewLastUpdated;
    private TextView mLoadingViewText;
    private int mCurrentState;
    /**
     * Natural height of the header; a top padding of -mMeasuredHeight hides it fully above the
     * list, and 0 shows it fully.
     */
    private int mMeasuredHeight;
    /**
     * Kept up to date by onScroll; a drag is only recorded while this is 0, that is, while the
     * header row is the first visible position.
     */
    private int mFirstVisibleIndex = -1;//第一个可见的

    /**
     * Becomes true only in setOnRefreshListener; until then onTouchEvent does no pull handling at
     * all.
     */
    private boolean ableToRefresh;//是否支持下拉操作
    /**
     * True while a drag is being tracked; mStartY is only meaningful while this is set.
     */
    private boolean mIsRecord = false;
    /**
     * Set when a drag goes from the release state back to the pull state, so that switchViewState
     * plays the reverse flip once.
     */
    private boolean mIsBack;
    private int mStartY = -1;//下拉开始位置
    private int mMoveY = -1;//下拉移动

    private OnRefreshListener onRefreshListener;//刷新监听
    private OnShowButtonListener onShowButtonListener;//是否显示Botton监听

    /**
     * Default page size for the one-argument setResultSize; the two-argument form replaces it for
     * later calls.
     */
    private int pageSize = 10;

    public interface OnShowButtonListener {
        void hideButton();

        void showButton();
    }

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 当获取到数据之后需要调用这个方法停止刷新
     */
    public void onRefreshComplete() {
        // Hides the header again before the state goes back to idle.
        mRefreshView.setPadding(0, -mMeasuredHeight, 0, 0);
        mRefreshViewLastUpdated.setText("最近更新:" + formatDate());
        switchViewState(STATE_IDLE);
        // Clears isLoadFull so that a refreshed list can load more pages again.
        resetLoadFooter();
    }

    /**
     * 加载更多结束后调用, 清除正在加载标志
     */
    public void onLoadComplete() {
        isNeedLoadMore = false;
    }

    /**
     * 获取到数据已经全部加载完毕之后, 需要调用这个函数
     */
    public void onNoMore() {
        // isLoadFull keeps the next idle stop at the bottom from calling onLoadMore again.
        isNeedLoadMore = false;
        isLoadFull = true;
        mLoadingViewProgress.setVisibility(View.GONE);
        mLoadingViewText.setText("没有更多了");
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
        // Turns on pull handling in onTouchEvent.
        ableToRefresh = true;
    }

    public void setOnShowButtonListener(OnShowButtonListener onShowButtonListener) {
        this.onShowButtonListener = onShowButtonListener;
    }

    /**
     * 根据分页返回的集合大小, 改变加载更多后的显式. 当请求到的条目数为pagesize则显式"上拉加载更多",
     * 当请求条目数小于pagesize的显式"没有更多了"
     */
    public void setResultSize(int resultSize) {
        // With pageSize 10, a result of 3 marks the list full and shows the no-more text, and 10
        // re-enables loading. A negative value or one above 10 matches neither branch and leaves
        // the footer as it is. Neither branch clears isNeedLoadMore.
        if (resultSize >= 0 && resultSize < pageSize) {
            isLoadFull = true;
            mLoadingViewProgress.setVisibility(View.GONE);
            mLoadingViewText.setVisibility(View.VISIBLE);
            mLoadingViewText.setText("没有更多了");
        } else if (resultSize == pageSize) {
            isLoadFull = false;
            mLoadingViewProgress.setVisibility(View.GONE);
            mLoadingViewText.setVisibility(View.VISIBLE);
            mLoadingViewText.setText("上拉加载更多");
        }
    }

    public void setResultSize(int resultSize, int pageSize) {
        // The new pageSize is stored, so later one-argument calls compare against it.
        this.pageSize = pageSize;
        if (resultSize >= 0 && resultSize < pageSize) {
            isLoadFull = true;
            mLoadingViewProgress.setVisibility(View.GONE);
            mLoadingViewText.setVisibility(View.VISIBLE);
            mLoadingViewText.setText("没有更多了");
        } else if (resultSize == pageSize) {
            isLoadFull = false;
            mLoadingViewProgress.setVisibility(View.GONE);
            mLoadingViewText.setVisibility(View.VISIBLE);
            mLoadingViewText.setText("上拉加载更多");
        }
    }

    /**
     * 加载完毕重置脚步状态
     */
    private void resetLoadFooter() {
        isLoadFull = false;
        mLoadingViewText.setVisibility(View.VISIBLE);
        mLoadingViewText.setText("上拉加载更多");
        mLoadingViewProgress.setVisibility(View.GONE);
    }

    /**
     * 初始化布局
     *
     * @param context 上下文库
     */
    private void init(Context context) {
        // Overscroll is turned off; a drag past the top moves the header through onTouchEvent
        // instead.
        setOverScrollMode(OVER_SCROLL_NEVER);

        // 逆时针旋转动画的初始化
        mFlipAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        // fillAfter keeps the arrow at its end angle after the 250 ms rotation, so it stays
        // flipped while in the release state.
        mFlipAnimation.setFillAfter(true);
        // 顺时针旋转动画的初始化
        mReverseFlipAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);
        // 下拉刷新视图的初始化
        mInflater = LayoutInflater.from(context);
        mRefreshView = mInflater.inflate(R.layout.pull_to_refresh_header, null);
        mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
        mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
        mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
        mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_updated_at);
        //获取已指定的高度
        mRefreshView.measure(0, 0);
        // measure(0, 0) passes unspecified measure specs, so this is the layout's own height,
        // which is available before the list has been laid out.
        mMeasuredHeight = mRefreshView.getMeasuredHeight();
        mRefreshView.setPadding(0, -mMeasuredHeight, 0, 0);
        //添加头部视图
        addHeaderView(mRefreshView);
        // 加载更多视图的初始化
        mLoadingView = mInflater.inflate(R.layout.pull_up_loading_footer, null);
        mLoadingViewText = (TextView) mLoadingView.findViewById(R.id.pull_up_loading_text);
        mLoadingViewProgress = (ProgressBar) mLoadingView.findViewById(R.id.pull_up_loading_progress);
        //添加底部视图
        addFooterView(mLoadingView);

        // The list listens to its own scrolling; onScroll feeds mFirstVisibleIndex to
        // onTouchEvent.
        setOnScrollListener(this);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int
            visibleItemCount, int totalItemCount) {
        mFirstVisibleIndex = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // getCount includes the header and footer rows, so this holds when the footer row is
            // the last visible one.
            if (view.getLastVisiblePosition() == view.getCount() - 1 && !isNeedLoadMore && !isLoadFull) {
                mLoadingViewText.setVisibility(View.VISIBLE);
                mLoadingViewText.setText("数据载入中...");
                mLoadingViewProgress.setVisibility(View.VISIBLE);
                isNeedLoadMore = true;
                onLoadMore();
            }
        }
        // This runs on every scroll state change, not only on idle; with the header or the first
        // row at the top the button is hidden.
        if (view.getFirstVisiblePosition() <= 1) {
            if (onShowButtonListener != null) {
                onShowButtonListener.hideButton();
            }
        } else {
            if (onShowButtonListener != null) {
                onShowButtonListener.showButton();
            }
        }
    }

    /**
     * 处理用户下拉刷新时的手势操作
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ableToRefresh) {
            // While refreshing, the pull logic is skipped and the list scrolls normally until
            // onRefreshComplete sets the idle state.
            if (mCurrentState == STATE_REFRESHING) {
                return super.onTouchEvent(ev);
            }
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Both branches take the down point as the drag start when the header row is
                    // at the top.
                    if (mFirstVisibleIndex == 0 && !mIsRecord) {
                        mStartY = (int) ev.getY();
                        mIsRecord = true;
                    } else if (mFirstVisibleIndex == 0 && mIsRecord) {
                        mStartY = (int) ev.getY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger ends tracking; what happens to the header depends on the
                    // state reached during the drag.
                    mIsRecord = false;
                    mIsBack = false;
                    switch (mCurrentState) {
                        case STATE_IDLE:
                            // Pulling above the start point can leave the padding below
                            // -mMeasuredHeight, so it is set back here.
                            mRefreshView.setPadding(0, -mMeasuredHeight, 0, 0);
                            break;
                        case STATE_PULL_TO_REFRESH:
                            mRefreshView.setPadding(0, -mMeasuredHeight, 0, 0);
                            switchViewState(STATE_IDLE);
                            break;
                        case STATE_RELEASE_TO_REFRESH:
                            // A padding of 0 keeps the whole header visible while the refresh
                            // runs.
                            mRefreshView.setPadding(0, 0, 0, 0);
                            switchViewState(STATE_REFRESHING);
                            onRefresh();
                            break;
                        case STATE_REFRESHING:
                            break;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    mMoveY = (int) ev.getY();
                    // A drag can start during a move when the list reaches the top after the
                    // finger went down lower in the list.
                    if (!mIsRecord && mFirstVisibleIndex == 0) {
                        mStartY = (int) ev.getY();
                        mIsRecord = true;
                    }
                    if (mIsRecord && mCurrentState != STATE_REFRESHING) {
                        // Integer division halves the distance: a 300 px drag with a 100 px header
                        // gives tempY 150, padding 50, and switches to the release state because
                        // 150 > 100.
                        int tempY = (mMoveY - mStartY) / RATIO;
                        switch (mCurrentState) {
                            case STATE_IDLE:
                                if (tempY > 0) {
                                    // Only a downward move leaves the idle state.
                                    mRefreshView.setPadding(0, tempY - mMeasuredHeight, 0, 0);
                                    switchViewState(STATE_PULL_TO_REFRESH);
                                    // 下拉过程中不让父视图拦截触摸事件
                                    requestDisallowInterceptTouchEvent(true);
                                }
                                break;
                            case STATE_PULL_TO_REFRESH:
                                // Keeps the list pinned at the top, so the change in padding shows
                                // as the header growing.
                                setSelection(0);
                                mRefreshView.setPadding(0, tempY - mMeasuredHeight, 0, 0);
                                if (tempY < 0) {
                                    switchViewState(STATE_IDLE);
                                } else if (tempY > mMeasuredHeight) {
                                    switchViewState(STATE_RELEASE_TO_REFRESH);
                                }
                                break;
                            case STATE_RELEASE_TO_REFRESH:
                                setSelection(0);
                                mRefreshView.setPadding(0, tempY - mMeasuredHeight, 0, 0);
                                // Moving back within the header height returns to the pull state,
                                // and mIsBack makes the arrow rotate back.
                                if (tempY >= 0 && tempY <= mMeasuredHeight) {
                                    mIsBack = true;
                                    switchViewState(STATE_PULL_TO_REFRESH);
                                } else if (tempY < 0) {
                                    switchViewState(STATE_IDLE);
                                }
                                break;
                        }
                    }
                    break;
            }
        }
        // Every event also goes to ListView, so normal scrolling and clicks keep working.
        return super.onTouchEvent(ev);
    }

    /**
     * 刷新操作
     */
    private void onRefresh() {
        // Guards against a listener that was set to null, which still turns on ableToRefresh.
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    /**
     * 加载更多操作
     */
    public void onLoadMore() {
        // Calling this directly skips the footer text and isNeedLoadMore changes made in
        // onScrollStateChanged.
        if (onRefreshListener != null) {
            onRefreshListener.onLoadMore();
        }
    }

    /**
     * 根据当前状态, 调整界面显示
     *
     * @param state 代表状态代号的整数
     */
    private void switchViewState(int state) {
        // The state is stored first, so onTouchEvent sees the new state on the next event.
        mCurrentState = state;
        switch (mCurrentState) {
            case STATE_IDLE:
                mRefreshViewImage.clearAnimation();
                // Idle only resets the arrow; the text, the progress bar and the arrow's
                // visibility keep what the previous state set.
                mRefreshViewImage.setImageResource(R.drawable.arrow);
                break;
            case STATE_PULL_TO_REFRESH:
                mRefreshViewProgress.setVisibility(View.GONE);
                mRefreshViewImage.setVisibility(View.VISIBLE);
                mRefreshViewText.setText("下拉刷新");
                mRefreshViewImage.clearAnimation();
                // The reverse flip plays only when coming back from the release state, and mIsBack
                // is cleared so it plays once.
                if (mIsBack) {
                    mIsBack = false;
                    mRefreshViewImage.clearAnimation();
                    mRefreshViewImage.startAnimation(mReverseFlipAnimation);
                }
                break;
            case STATE_RELEASE_TO_REFRESH:
                mRefreshViewProgress.setVisibility(View.GONE);
                mRefreshViewImage.setVisibility(View.VISIBLE);
                mRefreshViewText.setText("释放立即刷新");
                mRefreshViewImage.clearAnimation();
                mRefreshViewImage.startAnimation(mFlipAnimation);
                break;
            case STATE_REFRESHING:
                mRefreshViewProgress.setVisibility(View.VISIBLE);
                mRefreshViewImage.clearAnimation();
                mRefreshViewImage.setVisibility(View.GONE);
                mRefreshViewText.setText("正在刷新...");
                break;
        }
    }

    /**
     * 获取当前日期
     */
    private String formatDate() {
        Date date = new Date();
        // A new formatter is made on each call, using the default time zone and minute precision.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        return dateFormat.format(date);
    }

}
