package com.qq.buy.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.qq.buy.R;

/**
 * List that asks its listener for the next page when the user scrolls to its last row while
 * another page exists. A footer (overscroll_layout) shows while that page loads; onFinishUpdate
 * hides it and lets the next scroll to the bottom ask again. The list twin of
 * ScrollToRefreshScrollView, with the same page state.
 */
public class ScrollToRefreshListView extends ListView implements AbsListView.OnScrollListener {
    private final PageInfo mLastPageInfo = new PageInfo();
    private OnRefreshListener mListener;
    private LinearLayout mFooter;
    private View mFooterContent;
    private boolean mRefreshing = false;
    private int mScrollState = SCROLL_STATE_IDLE;

    public ScrollToRefreshListView(Context context) {
        this(context, null);
    }

    public ScrollToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mFooter = new LinearLayout(context);
        mFooter.setGravity(android.view.Gravity.CENTER);
        mFooterContent = LayoutInflater.from(context).inflate(R.layout.overscroll_layout, mFooter, false);
        mFooter.addView(mFooterContent);
        // The footer row stays in the list; hiding its content leaves it zero high.
        mFooterContent.setVisibility(View.GONE);
        addFooterView(mFooter, null, false);
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        this.mListener = l;
    }

    public PageInfo getLatestPageInfo() {
        return mLastPageInfo;
    }

    public void setHasNextPage(int curPageIndex, boolean isHasNext) {
        mLastPageInfo.setPageIndex(curPageIndex);
        mLastPageInfo.setHasNexPage(isHasNext);
    }

    public void updateCurPageInfo(int pageIndex, int pageCount) {
        mLastPageInfo.setPageIndex(pageIndex);
        // For example, index 2 of 3 pages gives true, and index 3 of 3 gives false.
        mLastPageInfo.setHasNexPage(pageCount > pageIndex);
    }

    /**
     * Ends the loading state started by onRefreshing, whether the page came or not.
     */
    public void onFinishUpdate() {
        mRefreshing = false;
        mFooterContent.setVisibility(View.GONE);
    }

    /**
     * A thin grey line between rows.
     */
    public void setListDivider() {
        setDivider(new ColorDrawable(Color.rgb(221, 221, 221)));
        setDividerHeight(1);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a scroll by the user asks for a page; layout passes also report here, while idle.
        if (mScrollState == SCROLL_STATE_IDLE || totalItemCount == 0) {
            return;
        }
        if (firstVisibleItem + visibleItemCount >= totalItemCount && !mRefreshing
                && mLastPageInfo.isHasNexPage() && mListener != null) {
            mRefreshing = true;
            mFooterContent.setVisibility(View.VISIBLE);
            mListener.onRefreshing(mLastPageInfo);
        }
    }
}
