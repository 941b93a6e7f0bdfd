/*
 * Extends ScrollView with a load-more footer: a ViewGroup child, found by an id from the
 * DragToRefreshScrollView styleable, is collapsed to zero height after inflation. The footer grows
 * to its measured height when the user drags upward while the content is scrolled to its end and
 * the page info says another page exists. onScrollChanged keeps mAllDisplayed current and
 * onTouchEvent tracks the gesture. When the finger lifts, an expanded footer either triggers
 * OnRefreshListener.onRefreshing with the current PageInfo or collapses again.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.qq.buy.R;

public class ScrollToRefreshScrollView extends ScrollView {
    protected ViewGroup mFooter;

    private float mLastDownY;
    private int mFooterHeight;
    private boolean mAllDisplayed = false;
    /**
     * A single PageInfo instance, overwritten by both setters and passed to the listener itself,
     * so the listener holds the object that later setter calls change.
     */
    private final PageInfo mLastPageInfo = new PageInfo();
    private OnRefreshListener mListener;
    private final int mFooterId;

    public ScrollToRefreshScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollToRefreshScrollView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.DragToRefreshScrollView);
        if (ta == null) {
            mFooterId = 0;
            throw new IllegalStateException(
                    "ScrollToRefreshScrollView need set footerId first !");
        }

        // Reads the first attribute of the styleable; it must name a ViewGroup inside the inflated
        // content, since onFinishInflate casts and uses the lookup result without a null check.
        mFooterId = ta.getResourceId(0, 0);
        ta.recycle();
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mFooter = (ViewGroup) findViewById(mFooterId);
        mFooter.setVisibility(View.INVISIBLE);
        addFooterChild(R.layout.overscroll_layout);
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        this.mListener = l;
    }

    public void setCurPageInfo(int pageIndex, int pageCount) {
        mLastPageInfo.setPageIndex(pageIndex);
        mLastPageInfo.setHasNexPage(pageCount > pageIndex);
    }

    public void setHasNextPage(int curPageIndex, boolean isHasNext) {
        mLastPageInfo.setPageIndex(curPageIndex);
        mLastPageInfo.setHasNexPage(isHasNext);
    }

    private void addFooterChild(int resId) {
        if (mFooter == null)
            throw new NullPointerException(
                    "Footer of ScrollView is Null, setFooterId first");

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(resId, mFooter);

        // Measuring with UNSPECIFIED in both directions gives the footer's natural height once the
        // overscroll layout is inside it; that value is both the expanded height and what
        // isFooterVisible compares against.
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED);
        int widthMeasureSpec = MeasureSpec
                .makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mFooter.measure(widthMeasureSpec, heightMeasureSpec);
        mFooterHeight = mFooter.getMeasuredHeight();

        setFooterVisibility(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastDownY = ev.getY();
            break;
        case MotionEvent.ACTION_UP:
            // -1 tells the next MOVE to take its own position as a fresh baseline instead of
            // comparing against the previous gesture.
            mLastDownY = -1;
            if (isFooterVisible()) {
                if (!mAllDisplayed || !mLastPageInfo.isHasNexPage()) {
                    setFooterVisibility(false);
                } else {
                    if (mListener != null) {
                        mListener.onRefreshing(mLastPageInfo);
                    } else {
                        setFooterVisibility(false);
                    }
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            float curY = 0;
            // When no DOWN was seen here the baseline is still -1, so the first MOVE only sets the
            // baseline and skips the pull check for that event.
            if (mLastDownY < 0) {
                mLastDownY = ev.getY();
                break;
            }
            
            curY = ev.getY();
            // The baseline is not advanced during MOVE, so this compares against where the gesture
            // started: down at 500 and now at 420 counts as pulled up.
            boolean pulledUp = curY < mLastDownY;

            if (pulledUp && ev.getHistorySize() > 0) {
                if (mAllDisplayed && mLastPageInfo.isHasNexPage()) {
                    setFooterVisibility(true);
                }
            }
            break;
        default:
            break;
        }
        // Always delegates, so normal scrolling continues whatever happens to the footer.
        return super.onTouchEvent(ev);
    }

    private final boolean isFooterVisible() {
        ViewGroup.LayoutParams lp = mFooter.getLayoutParams();
        // Expanded means the layout height equals the measured height; if the footer measured 0, a
        // collapsed footer also reads as visible.
        return lp.height == mFooterHeight;
    }

    private final void setFooterVisibility(boolean visible) {
        ViewGroup.LayoutParams lp = mFooter.getLayoutParams();
        if (visible) {
            mFooter.setVisibility(View.VISIBLE);
            lp.height = mFooterHeight;
        } else {
            // Collapsing only zeroes the height; once shown, the view's visibility stays VISIBLE.
            lp.height = 0;
        }
        mFooter.setLayoutParams(lp);
        mFooter.requestLayout();
        mFooter.invalidate();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        int offset = computeVerticalScrollRange();
        int total = getHeight();
        int footerTotalHeight = getPaddingBottom();

        if (offset > total) {
            // With content 2000 px tall, a view 800 px tall and bottom padding 0, the end counts
            // as reached once t >= 1200; content no taller than the view always counts as reached.
            mAllDisplayed = !(t < offset - total - footerTotalHeight);
        } else {
            mAllDisplayed = true;
        }
    }

}
