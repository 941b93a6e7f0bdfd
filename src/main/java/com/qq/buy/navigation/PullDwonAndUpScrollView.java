/*
 * Turns a ScrollView into a pull-to-refresh list with both a pull-down header and a pull-up
 * footer. Its single child is a vertical LinearLayout that starts with a header and ends with a
 * footer, and negative padding equal to each one's measured height keeps both hidden. onTouchEvent
 * anchors a drag that starts at the top or at the bottom and reveals the matching view by one
 * third of the finger travel. Releasing past the view's full height enters a refreshing state and
 * calls the listener, and the caller must then call the matching completed method to hide the view
 * again. Each direction's branch runs only while the other direction's state is idle, so the two
 * pulls never run together.
 */
package com.qq.buy.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qq.buy.R;

/**
 * 下拉、上拉刷新ScrollView
 */
public class PullDwonAndUpScrollView extends ScrollView {

    /**
     * Pull-down states. REFRESHING turns off all pull-down touch handling until
     * onPullDownRefreshCompleted resets the state to NO_PULLING.
     */
    private static final int PULL_DOWN_NO_PULLING = 0;
    private static final int PULL_DOWN_PULLING_LOWER_ALERT_LINE = 1;
    private static final int PULL_DOWN_PULLING_UP_TO_ALERT_LINE = 2;
    private static final int PULL_DOWN_REFRESHING = 4;

    /**
     * Pull-up states, used the same way as the pull-down states but by the footer branch.
     */
    private static final int PULL_UP_NO_PULLING = 0;
    private static final int PULL_UP_PULLING_LOWER_ALERT_LINE = 1;
    private static final int PULL_UP_PULLING_UP_TO_ALERT_LINE = 2;
    private static final int PULL_UP_REFRESHING = 4;

    /**
     * Finger travel is divided by this before it becomes padding, so a 150px drag reveals 50px of
     * header or footer.
     */
    private static final int RATIO = 3;

    private LinearLayout container;
    private LinearLayout headView;
    private LinearLayout footerView;
    private TextView headTextView;
    private TextView footerTextView;
    private Context context;

    private OnPullDownRefreshListener pullDownRefreshListener;
    private OnPullUpRefreshListener pullUpRefreshListener;

    /**
     * The pull-down branch keeps this state and the pull-up branch checks it. Anything other than
     * NO_PULLING blocks pull-up handling.
     */
    private int pullDownState = PULL_DOWN_NO_PULLING;
    private int pullUpState = PULL_UP_NO_PULLING;

    private int headViewHeight = 0;
    private int footerViewHeight = 0;

    private boolean pullDownable = false;
    private boolean pullUpable = false;

    /**
     * The y coordinate where the current pull-down gesture was anchored. It is set to -1 once the
     * finger lifts.
     */
    private int down_initialRecordY = 0;
    /**
     * True once a pull-down gesture has an anchor, and only a gesture with an anchor can move the
     * header or trigger a refresh.
     */
    private boolean down_isRecord = false;

    private int up_initialRecordY = 0;
    private boolean up_isRecord = false;

    public PullDwonAndUpScrollView(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    public PullDwonAndUpScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    public PullDwonAndUpScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context);
    }

    /**
     * Builds the container that the ScrollView holds as its one child. The header goes first and
     * the footer last, and content inserted later lands between them.
     */
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // 初始化容器
        container = new LinearLayout(context);
        // 常量值, 当前容器的大小
        container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // 内容垂直排列
        container.setOrientation(LinearLayout.VERTICAL);

        // 初始化下拉头
        headView = (LinearLayout) inflater.inflate(R.layout.scroll_view_head_footer_view, null);
        headTextView = (TextView) headView.findViewById(R.id.head_or_footer_text);
        // Measuring the header here gives a real height before any layout pass, so it can be
        // hidden right away.
        measureView(headView);// 调整头部
        headViewHeight = headView.getMeasuredHeight();
        // With a measured height of 60, the top padding becomes -60 and the header sits entirely
        // above the visible area.
        headView.setPadding(0, -1 * headViewHeight, 0, 0);
        container.addView(headView);

        // 初始化上拉尾
        footerView = (LinearLayout) inflater.inflate(R.layout.scroll_view_head_footer_view, null);
        footerTextView = (TextView) footerView.findViewById(R.id.head_or_footer_text);
        measureView(footerView);// 调整尾部
        footerViewHeight = footerView.getMeasuredHeight();
        // Negative bottom padding hides the footer below the content in the same way.
        footerView.setPadding(0, 0, 0, -1 * footerViewHeight);
        container.addView(footerView);

        // 把容器加入scrollview
        this.addView(container);
    }

    /**
     * Measures a view that has no parent yet. If the view has no layout params, a MATCH_PARENT by
     * WRAP_CONTENT default stands in for them. The width spec comes from an unconstrained parent
     * spec.
     */
    @SuppressWarnings("deprecation")
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        // 计算宽度
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        // 调整高度
        int lpHeight = p.height;
        int childHeightSpec;
        // A fixed positive height is measured exactly. Any other height is measured UNSPECIFIED,
        // so the view reports its natural height.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        }
        else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * These are set only when a refresh actually calls a listener. Each completed method acts only
     * while its flag is set, so calling it without a pending refresh does nothing.
     */
    private boolean alredyPulledDown = false;
    private boolean alredyPulledUp = false;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 有上拉下拉实现
        // 下拉刷新更多
        if (pullDownable && pullDownState != PULL_DOWN_REFRESHING && pullUpState == PULL_UP_NO_PULLING) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Anchors only when the view is scrolled to the very top.
                    if (!down_isRecord && getScrollY() == 0) {
                        down_isRecord = true;
                        down_initialRecordY = (int) ev.getY();
                        pullDownState = PULL_DOWN_PULLING_LOWER_ALERT_LINE;
                        Log.d("Bran", "down_initialRecordY = " + down_initialRecordY);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Releasing or cancelling ends the gesture either way, and the anchor is
                    // cleared at the end of this block.
                    if (down_isRecord && pullDownState != PULL_DOWN_REFRESHING && pullUpState == PULL_UP_NO_PULLING) {
                        // Only a release past the alert line starts a refresh; a cancel never
                        // does. The header then stays fully shown until onPullDownRefreshCompleted.
                        if (pullDownState == PULL_DOWN_PULLING_UP_TO_ALERT_LINE && ev.getAction() == MotionEvent.ACTION_UP) {
                            pullDownState = PULL_DOWN_REFRESHING;
                            Log.d("Bran", "pullDownState == PULL_DOWN_PULLING_UP_TO_ALERT_LINE");
                            headView.setPadding(0, 0, 0, 0);
                            headTextView.setText(R.string.pull_to_refresh_more);
                            if (pullDownRefreshListener != null) {
                                alredyPulledDown = true;
                                pullDownRefreshListener.onPullDownRefresh();
                            }
                        }
                        else {
                            Log.d("Bran", "pullDownState != PULL_DOWN_PULLING_UP_TO_ALERT_LINE");
                            pullDownState = PULL_DOWN_NO_PULLING;
                            headTextView.setText(R.string.pull_to_refresh_get_more);
                            headView.setPadding(0, -1 * headViewHeight, 0, 0);
                        }
                        down_isRecord = false;
                        down_initialRecordY = -1;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int currY = (int) ev.getY();

                    // A drag that began lower down and then scrolled back to the top gets its
                    // anchor here, because ACTION_DOWN only anchors when the view is already at
                    // the top.
                    if (!down_isRecord && getScrollY() == 0) {
                        down_isRecord = true;
                        down_initialRecordY = currY;
                        pullDownState = PULL_DOWN_PULLING_LOWER_ALERT_LINE;
                        Log.d("Bran", "down_initialRecordY = " + down_initialRecordY);

                    }
                    Log.d("Bran", "currY = " + currY);
                    Log.d("Bran", "down_initialRecordY = " + down_initialRecordY);
                    if (down_isRecord && pullDownState != PULL_DOWN_REFRESHING && pullUpState == PULL_UP_NO_PULLING) {
                        int tempY = 0;
                        // If the finger is above the anchor, the header collapses. The break then
                        // lets the event reach super.onTouchEvent so normal scrolling resumes,
                        // while the state stays non-idle so pull-up stays blocked for the rest of
                        // this gesture.
                        if (currY - down_initialRecordY < 0) {
                            Log.d("Bran", "currY - down_initialRecordY < 0");
                            pullDownState = PULL_DOWN_PULLING_LOWER_ALERT_LINE;
                            headTextView.setText(R.string.pull_to_refresh_get_more);
                            headView.setPadding(0, -1 * headViewHeight, 0, 0);
                            break;
                        }
                        else {
                            // With an anchor at 100 and a current y of 280, tempY is 180 / 3 = 60.
                            tempY = (currY - down_initialRecordY) / RATIO;
                        }
                        // With a header height of 80 and tempY 60, the top padding becomes -20, so
                        // 60px of header is visible but it is still below the release line.
                        if (tempY < headViewHeight) {
                            Log.d("Bran", "deltaY = " + tempY);
                            Log.d("Bran", "headViewHeight = " + headViewHeight);
                            // 尚未拉到提示线
                            Log.d("Bran", "deltaY < headViewHeight");
                            Log.d("Bran", "deltaY - headViewHeight = " + (tempY - headViewHeight));
                            pullDownState = PULL_DOWN_PULLING_LOWER_ALERT_LINE;
                            headTextView.setText(R.string.pull_to_refresh_get_more);
                            headView.setPadding(0, tempY - headViewHeight, 0, 0);
                            // Returning true consumes the move, so the ScrollView does not scroll
                            // while the header grows.
                            return true;
                        }
                        Log.d("Bran", "deltaY >= headViewHeight");
                        // Once tempY reaches the header height, the padding turns positive and the
                        // header stretches further down. A release now starts a refresh.
                        pullDownState = PULL_DOWN_PULLING_UP_TO_ALERT_LINE;
                        Log.d("Bran", "deltaY - headViewHeight = " + (tempY - headViewHeight));
                        headView.setPadding(0, tempY - headViewHeight, 0, 0);
                        headTextView.setText(R.string.pull_to_refresh_release_more);
                        return true;
                    }

                    break;
            }
        }

        // Pull-up handling runs only when a listener is set, no pull-up refresh is running, and
        // the pull-down state is idle.
        if (pullUpable && pullUpState != PULL_UP_REFRESHING && pullDownState == PULL_DOWN_NO_PULLING) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The view is at the bottom when the container's height equals the visible
                    // height plus the scroll offset. For example, a 2000px container in an 800px
                    // view is at the bottom when scrollY is 1200.
                    if (!up_isRecord && container.getMeasuredHeight() == getHeight() + getScrollY()) {
                        up_isRecord = true;
                        up_initialRecordY = (int) ev.getY();
                        pullUpState = PULL_UP_PULLING_LOWER_ALERT_LINE;
                        Log.d("Bran", "up_initialRecordY = " + up_initialRecordY);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (up_isRecord && pullUpState != PULL_UP_REFRESHING && pullDownState == PULL_DOWN_NO_PULLING) {
                        // As with pull-down, only an ACTION_UP past the release line starts a
                        // refresh. The footer then stays fully shown until
                        // onPullUpRefreshCompleted.
                        if (pullUpState == PULL_UP_PULLING_UP_TO_ALERT_LINE && ev.getAction() == MotionEvent.ACTION_UP) {
                            pullUpState = PULL_UP_REFRESHING;
                            Log.d("Bran", "pullUpState == PULL_UP_PULLING_UP_TO_ALERT_LINE");
                            footerView.setPadding(0, 0, 0, 0);
                            footerTextView.setText(R.string.pull_to_refresh_more);
                            if (pullUpRefreshListener != null) {
                                alredyPulledUp = true;
                                pullUpRefreshListener.onPullUpRefresh();
                            }
                        }
                        else {
                            Log.d("Bran", "pullUpState != PULL_UP_PULLING_UP_TO_ALERT_LINE");
                            pullUpState = PULL_UP_NO_PULLING;
                            footerTextView.setText(R.string.pull_to_refresh_get_more);
                            footerView.setPadding(0, 0, 0, -1 * footerViewHeight);
                        }
                        up_isRecord = false;
                        up_initialRecordY = -1;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int currY = (int) ev.getY();

                    // Anchors on a move that reaches the bottom, in case the gesture began while
                    // the view was scrolled higher.
                    if (!up_isRecord && container.getMeasuredHeight() == getHeight() + getScrollY()) {
                        up_isRecord = true;
                        up_initialRecordY = currY;
                        pullUpState = PULL_UP_PULLING_LOWER_ALERT_LINE;
                        Log.d("Bran", "up_initialRecordY = " + up_initialRecordY);

                    }
                    Log.d("Bran", "currY = " + currY);
                    Log.d("Bran", "up_initialRecordY = " + up_initialRecordY);
                    if (up_isRecord && pullUpState != PULL_UP_REFRESHING && pullDownState == PULL_DOWN_NO_PULLING) {
                        int tempY = 0;
                        // The finger moved down from the anchor, so the footer collapses and the
                        // event falls through to normal scrolling.
                        if (currY - up_initialRecordY > 0) {
                            Log.d("Bran", "currY - up_initialRecordY > 0");
                            pullUpState = PULL_UP_PULLING_LOWER_ALERT_LINE;
                            footerTextView.setText(R.string.pull_to_refresh_get_more);
                            footerView.setPadding(0, 0, 0, -1 * footerViewHeight);
                            break;
                        }
                        else {
                            // The distance is measured upward. With an anchor at 500 and a current
                            // y of 320, tempY is 180 / 3 = 60.
                            tempY = (up_initialRecordY - currY) / RATIO;
                        }
                        if (tempY < footerViewHeight) {
                            Log.d("Bran", "deltaY = " + tempY);
                            Log.d("Bran", "footerViewHeight = " + footerViewHeight);
                            // 尚未拉到提示线
                            Log.d("Bran", "deltaY < footerViewHeight");
                            Log.d("Bran", "deltaY - footerViewHeight = " + (tempY - footerViewHeight));
                            pullUpState = PULL_UP_PULLING_LOWER_ALERT_LINE;
                            footerTextView.setText(R.string.pull_to_refresh_get_more);
                            footerView.setPadding(0, 0, 0, tempY - footerViewHeight);
                            // Growing the footer's padding lengthens the content, so scrolling to
                            // the bottom keeps the footer in view as it grows.
                            fullScroll(View.FOCUS_DOWN);
                            return true;
                        }
                        Log.d("Bran", "deltaY >= footerViewHeight");
                        pullUpState = PULL_UP_PULLING_UP_TO_ALERT_LINE;
                        Log.d("Bran", "deltaY - footerViewHeight = " + (tempY - footerViewHeight));
                        footerView.setPadding(0, 0, 0, tempY - footerViewHeight);
                        footerTextView.setText(R.string.pull_to_refresh_release_more);
                        fullScroll(View.FOCUS_DOWN);
                        return true;
                    }

                    break;
            }
        }

        // 不再存在上拉下拉实现过程
        return super.onTouchEvent(ev);
    }

    /**
     * A non-null listener turns pull-down on, and a null one turns it off.
     */
    public void setOnPullDownRefreshListener(OnPullDownRefreshListener pullDownRefreshListener) {
        this.pullDownRefreshListener = pullDownRefreshListener;
        if (pullDownRefreshListener != null) {
            pullDownable = true;
        }
        else {
            pullDownable = false;
        }
    }

    public void setOnPullUpRefreshListener(OnPullUpRefreshListener pullUpRefreshListener) {
        this.pullUpRefreshListener = pullUpRefreshListener;
        if (pullUpRefreshListener != null) {
            pullUpable = true;
        }
        else {
            pullUpable = false;
        }
    }

    /**
     * Hides the header, resets its text, and scrolls back to the top, but only when a pull-down
     * refresh actually called the listener.
     */
    public void onPullDownRefreshCompleted() {
        if (alredyPulledDown) {
            pullDownState = PULL_DOWN_NO_PULLING;
            headTextView.setText(R.string.pull_to_refresh_get_more);
            headView.setPadding(0, -1 * headViewHeight, 0, 0);
            scrollTo(0, 0);

            alredyPulledDown = false;
        }
    }

    public interface OnPullDownRefreshListener {
        void onPullDownRefresh();
    }

    /**
     * 添加头部下拉时的刷新区域
     */
    public void addChildContainerHead(ViewGroup viewGroup) {
        // Index 1 places the view right after the header. Each call inserts at that same slot, so
        // a later call appears above views added earlier.
        container.addView(viewGroup, 1);
    }

    /**
     * Hides the footer and returns pull-up to idle. Unlike the pull-down reset, it leaves the
     * scroll position as it is.
     */
    public void onPullUpRefreshCompleted() {
        if (alredyPulledUp) {
            pullUpState = PULL_UP_NO_PULLING;
            footerTextView.setText(R.string.pull_to_refresh_get_more);
            footerView.setPadding(0, 0, 0, -1 * footerViewHeight);
            alredyPulledUp = false;
        }
    }

    public interface OnPullUpRefreshListener {
        void onPullUpRefresh();
    }

    /**
     * 添加尾部上拉时的刷新区域
     */
    public void addChildContainerTail(ViewGroup viewGroup) {
        // Inserts just before the footer, which always stays last, so successive calls stack in
        // the order they are made.
        container.addView(viewGroup, container.getChildCount() - 1);
    }
}
