/*
 * A scroll view that resizes a footer as the finger moves: dragging upward sets the footer height
 * to Util.dip2px of 100, while dragging downward or lifting the finger collapses it. Header and
 * footer containers are found from two styled attribute ids on the first touch, and each is filled
 * with the same elastic footer layout and measured. onInterceptTouchEvent tracks total horizontal
 * and vertical travel so that mostly horizontal gestures are left to child views. It also records
 * the DOWN position in y, which onTouchEvent uses to compute per-move deltas.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.util.Util;

/**
 * 回弹的scrollview，一个弹到顶部，一个弹到底部
 *
 */
public class ElasticScrollView extends ScrollView  {
    
    protected static final int mScrollRatio = 3;  
    protected int mState;
    protected int fHeight;   
    protected ViewGroup mFooter;
    protected ViewGroup mHeader;
    protected int mStartY = 0;
    protected int mFooterId = 0;    
    protected int mHeaderId = 0; 
    protected TextView tipsView;   
    
    private float lastX; // 上次触摸的X位置   
    private float lastY; // 上次触摸的Y位置   
    private float xDistance,yDistance;// X,Y距离   
    private float mLastMotionY;
    
    public ElasticScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initParams(context,attrs);
    }    

    public ElasticScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initParams(context,attrs);
    }
    
    private void initParams(Context context,AttributeSet attrs) {
        // Attribute index 1 is the footer id and index 0 the header id; a missing attribute leaves
        // 0.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ElasticScrollView);
        if (a != null) {
            mFooterId = a.getResourceId(1, 0);
            mHeaderId = a.getResourceId(0, 0);
            a.recycle();
        }
    }
    
    private void setHeaderId(int headerId) {
       mHeader= (ViewGroup) findViewById(headerId);
    }

    public void setFooterId(int footerId) {
        mFooter=(ViewGroup) findViewById(footerId);
    }

    /**
     * Add a childView into HeaderLayout
     * @param headerId 
     */
    private void addHeaderChild(int headerId) {
        if (mHeader == null) {
            throw new NullPointerException(
                    "Footer of ScrollView is Null, setFooterId first");
        }
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(headerId, mHeader);
        
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        mHeader.measure(widthSpec, heightSpec);
        // fHeight is overwritten here; since onTouchEvent calls this after addFooterChild, fHeight
        // ends up holding the header's measured height.
        fHeight = mHeader.getMeasuredHeight();
    }

    /**
     * Add a childView into FooterLayout
     * @param footerId 
     */
    private void addFooterChild(int footerId) {
        if (mFooter == null) {
            throw new NullPointerException("Footer of ScrollView is Null, setFooterId first");
        }
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(footerId, mFooter);

        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        mFooter.measure(widthSpec, heightSpec);
        fHeight = mFooter.getMeasuredHeight();
    }
    
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {   
            case MotionEvent.ACTION_DOWN:   
                // Travel totals restart at each DOWN and add up the absolute movement along each
                // axis.
                xDistance = yDistance = 0f;   
                lastX = ev.getX();   
                lastY = ev.getY();   
                y = ev.getY();
                break;   
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();   
                final float curY = ev.getY();       
                xDistance += Math.abs(curX - lastX);   
                yDistance += Math.abs(curY - lastY);   
                lastX = curX;   
                lastY = curY;   
                //在水平方向偏移量大时，scrollview不拦截事件 
                if(xDistance > yDistance) return false;
                       
      }  
        // Only when vertical travel is at least as large as horizontal travel does the normal
        // scroll-view interception decide.
        return super.onInterceptTouchEvent(ev);   
    }   
     
     float y=0;
    @Override
    public boolean onTouchEvent(MotionEvent ev) { 
        
        // Header and footer are looked up lazily on the first touch, by which time the content
        // views exist; if an id does not resolve, the add method throws NullPointerException.
        if (mFooter==null) {
            setFooterId(mFooterId);
            addFooterChild(R.layout.elastic_footer_layout);            
        }
        if (mHeader==null) {
            setHeaderId(mHeaderId);
            addHeaderChild(R.layout.elastic_footer_layout);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:               
                updateState(ACTION_DOWN, 0);                
                break;
            case MotionEvent.ACTION_MOVE:
                // y keeps the previous MOVE position and is reset to the DOWN position when a
                // gesture starts. The first MOVE of a gesture is therefore measured from where the
                // finger went down.
                float tmp = y;
                y=ev.getY();              
                updateState(ACTION_MOVE, y-tmp);                
                break;
        }
                
        return super.onTouchEvent(ev);
        
    }

    static final int ACTION_DOWN = 0;
    static final int ACTION_MOVE = 1;
    
    /**
     * newState is not read; only the sign of delta matters. A MOVE from y 400 to 380 gives delta
     * -20 and opens the footer, 380 to 400 gives +20 and closes it, and UP passes 0 and closes it.
     */
    protected void updateState(int newState,float delta) {
        Log.i("ElasticScrollView", "delta=" + delta);
        if (delta>0) {
            setFooterHeight(0);
        } else if(delta<0) {
            setFooterHeight(Util.dip2px(getContext(), 100));
        } else {            
            setFooterHeight(0);
        }
    }
    
    /**
     * Sets only the footer's layout height and relayouts it; visibility is left unchanged.
     */
    protected void setFooterHeight(int curScrollY) {
        Log.i("ElasticScrollView", "footer height=" + curScrollY);        
                
        final ViewGroup.LayoutParams param = mFooter.getLayoutParams();
        param.height = curScrollY;
        mFooter.setLayoutParams(param);
        mFooter.requestLayout();
        mFooter.invalidate();
    }
}
