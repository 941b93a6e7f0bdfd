/*
 * Turns a scroll view into a drag-to-refresh control whose footer grows as the finger drags
 * upward. Touch events become a pull distance, which drives a small state machine in onTouchEvent:
 * begin, pulling, pulled past the threshold, and refreshing. updateState records each change and,
 * when a listener is registered, tells both the view's own tip-text handlers and that listener.
 * The footer is found from a styled attribute after inflation and filled with a tips layout, and
 * its natural height becomes the threshold for releasing to refresh. Callers end a refresh by
 * calling onRefreshed.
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
import android.widget.TextView;

import com.qq.buy.R;

public class DragToRefreshScrollView extends ScrollView implements
        OnDragRefreshListener {

    /**
     * Divisor applied to finger travel, so the footer grows one pixel for every three pixels
     * dragged.
     */
    protected static final int mScrollRatio = 3;

    protected TextView tipsView;

    protected int mState;

    protected int fHeight;

    protected OnDragRefreshListener mStateListener;

    /**
     * True from the first DOWN or MOVE of a gesture until UP or CANCEL, so mStartY is captured
     * only once per gesture.
     */
    protected boolean mRecorded = false;

    protected ViewGroup mFooter;
    protected final int mFooterId;

    protected int mStartY = 0;

    public DragToRefreshScrollView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // The footer id comes from the first attribute of the DragToRefreshScrollView styleable; a
        // missing attribute gives 0, which onFinishInflate then passes to findViewById.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.DragToRefreshScrollView);
        // mFooterId is final, so it must be assigned on this path too before the exception is
        // thrown.
        if (a == null) {
            mFooterId = 0;
            throw new IllegalStateException(
                    "ScrollToRefreshScrollView need set footerId first !");
        }

        mFooterId = a.getResourceId(0, 0);
        a.recycle();
    }

    public DragToRefreshScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The footer must be a ViewGroup inside this scroll view's content, and it stays hidden
        // until a drag begins.
        mFooter = (ViewGroup) findViewById(mFooterId);
        mFooter.setVisibility(View.INVISIBLE);
        addFooterChild(R.layout.overscroll_layout);
        // tipsView lives inside the just-inflated overscroll layout, so it can only be looked up
        // after addFooterChild.
        tipsView = (TextView)findViewById(R.id.over_scroll_tips);
    }

    /**
     * Add a childView into FooterLayout
     * @param footerId inflate layout id     
     */
    private void addFooterChild(int footerId) {
        if (mFooter == null) {
            throw new NullPointerException(
                    "Footer of ScrollView is Null, setFooterId first");
        }
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(footerId, mFooter);

        // Measuring with UNSPECIFIED specs gives the footer's natural content height. That height
        // is stored in fHeight as the pull threshold and as the height held while refreshing, and
        // the footer is then collapsed to 0.
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        mFooter.measure(widthSpec, heightSpec);
        fHeight = mFooter.getMeasuredHeight();

        setFooterHeight(0);
    }

    public void setOnDragRefreshListener(OnDragRefreshListener l) {
        mStateListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The pull distance is the finger's upward travel from mStartY divided by mScrollRatio,
        // clamped at 0, and it is computed before the switch. Example: starting at 600 and now at
        // 450 gives (600-450)/3 = 50, while dragging down to 700 gives -33, which is clamped to 0.
        int curScrollY = (int) ((mStartY - ev.getY()) / mScrollRatio);
        if(curScrollY<0) curScrollY=0;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mRecorded) {
                    mRecorded = true;
                    mStartY = (int) ev.getY();

                    setFooterHeight(0);
                    updateState(THRESHOLD_BEGIN);
                }
                break;

            // If this view did not see the gesture's DOWN, it starts recording on the first MOVE
            // and forces the distance to 0, since mStartY is stale.
            case MotionEvent.ACTION_MOVE:
                if (!mRecorded) {
                    mRecorded = true;
                    mStartY = (int) ev.getY();
                    curScrollY = 0;

                    setFooterHeight(0);
                    updateState(THRESHOLD_BEGIN);
                }

                // From BEGIN, any positive distance starts pulling. In PULL and PULLED the footer
                // follows the finger, and the state is chosen by comparing the distance with
                // fHeight: with fHeight 60, a distance of 70 is PULLED, 30 is PULL and 0 returns
                // to BEGIN.
                if (mState == THRESHOLD_BEGIN) {
                    if (curScrollY > 0) {
                        setFooterHeight(curScrollY);
                        updateState(STATE_PULL);
                    } else {
                        setFooterHeight(0);
                    }
                } else if (mState == STATE_PULL) {
                    setFooterHeight(curScrollY);
                    if (curScrollY > fHeight) {
                        updateState(STATE_PULLED);
                    } else if (curScrollY > 0) {
                        updateState(STATE_PULL);
                    } else {
                        updateState(THRESHOLD_BEGIN);
                    }
                } else if (mState == STATE_PULLED) {
                    setFooterHeight(curScrollY);
                    if (curScrollY > fHeight) {
                        updateState(STATE_PULLED);
                    } else if (curScrollY > 0) {
                        updateState(STATE_PULL);
                    } else {
                        updateState(THRESHOLD_BEGIN);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                mRecorded = false;
                if (mState == STATE_PULL || mState == STATE_PULLED) {
                    setFooterHeight(0);
                    updateState(THRESHOLD_BEGIN);
                }
                break;

            // Releasing past the threshold starts a refresh. Releasing short of it collapses the
            // footer, and the move from PULL to BEGIN in updateState reports
            // onPulledWithoutRefresh.
            case MotionEvent.ACTION_UP:
                mRecorded = false;

                if (mState == STATE_PULL) {
                    setFooterHeight(0);
                    updateState(THRESHOLD_BEGIN);
                } else if (mState == STATE_PULLED) {
                    setFooterHeight(curScrollY);
                    updateState(STATE_FIRING);
                } else {
                    setFooterHeight(0);
                }

                break;
        }

        // The event is always passed on, so normal scrolling continues alongside the pull
        // tracking.
        return super.onTouchEvent(ev);
    }

    /**
     * A height of 0 hides the footer and any other value shows it; the new height is applied
     * through its layout params.
     */
    protected void setFooterHeight(int curScrollY) {
        if (curScrollY==0) {
            mFooter.setVisibility(View.INVISIBLE);
        } else {
            if (mFooter.getVisibility() == View.INVISIBLE) {
                mFooter.setVisibility(View.VISIBLE);
            }
        }
        final ViewGroup.LayoutParams param = mFooter.getLayoutParams();
        param.height = curScrollY;
        mFooter.setLayoutParams(param);
        mFooter.requestLayout();
        mFooter.invalidate();
    }

    static final int THRESHOLD_BEGIN = 0;
    static final int STATE_PULL = 1;
    static final int STATE_PULLED = 2;
    static final int STATE_FIRING = 3;

    /**
     * Callbacks, including the view's own tip-text updates, run only when a listener is set, while
     * mState is updated either way. Moving to BEGIN is reported only when leaving PULL; leaving
     * FIRING or BEGIN is silent.
     */
    protected void updateState(final int state) {
        final int oldState = mState;
        mState = state;
        if (mStateListener != null) {
            switch (state) {
                case THRESHOLD_BEGIN:
                    if (STATE_FIRING == oldState) {

                    } else if (STATE_PULL == oldState) {
                        // onPulledWithoutRefresh calls updateState(THRESHOLD_BEGIN) again, and
                        // that nested call does nothing more because oldState is already BEGIN.
                        this.onPulledWithoutRefresh();
                        mStateListener.onPulledWithoutRefresh();
                    }
                    break;

                case STATE_PULL:
                    this.onPullingToRefresh();
                    mStateListener.onPullingToRefresh();
                    break;

                case STATE_PULLED:
                    this.onReleasingToRefresh();
                    mStateListener.onReleasingToRefresh();
                    break;

                case STATE_FIRING:
                    this.onRefreshing();
                    mStateListener.onRefreshing();
                    // Holds the footer at its natural height while refreshing, replacing the drag
                    // height set in ACTION_UP.
                    setFooterHeight(fHeight);
                    break;

            }
        }
    }

    @Override
    public void onPullingToRefresh() {
        if(tipsView!=null) {    
            tipsView.setText(R.string.pull_to_refresh);
        }
    }

    @Override
    public void onReleasingToRefresh() {
        if(tipsView!=null) {    
            tipsView.setText(R.string.release_to_refresh);
        }
    }

    @Override
    public void onRefreshing() {
        if(tipsView!=null) {    
            tipsView.setText(R.string.refreshing);
        }
    }

    /**
     * Called when a refresh completes: it collapses the footer and returns to BEGIN without
     * notifying the listener, since the old state is FIRING.
     */
    public void onRefreshed() {
        setFooterHeight(0);
        updateState(THRESHOLD_BEGIN);
    }

    @Override
    public void onPulledWithoutRefresh() {
        setFooterHeight(0);
        updateState(THRESHOLD_BEGIN);
    }

}
