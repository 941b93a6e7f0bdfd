/*
 * Draws a bottom bar of up to three tab buttons inflated from a layout, with labels and tab count
 * taken from XML attributes. init runs from the constructor and only sets up views and text;
 * clicks are not handled until initTabs registers this widget as the listener on all three
 * buttons. selectTab is the one path for both clicks and code: it marks one button selected and
 * the other two unselected, then reports the id to the callback set through setCallback.
 */
package com.qq.buy.ticket;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.common.ui.ImageButton;
import com.qq.buy.recharge.TabWidgetCallback;

/**
 * 自定义Tab
 */
public class CustomBottomTabWidget extends LinearLayout implements View.OnClickListener {

    private ImageButton leftTab;
    private ImageButton middleTab;
    private ImageButton rightTab;
    
    /**
     * Optional; when it is null, selection still changes the buttons but nothing is notified.
     */
    private TabWidgetCallback callback;

    public CustomBottomTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.bottom_tab_widget, this);
        leftTab = (ImageButton) findViewById(R.id.leftTab);
        middleTab = (ImageButton) findViewById(R.id.middleTab);
        rightTab = (ImageButton) findViewById(R.id.rightTab);
        if (attrs != null) {
            TypedArray attrValues = context.obtainStyledAttributes(attrs, R.styleable.CustomBottomTabWidget);
            if (attrValues != null) {
                // Styleable index 3 is read as the tab count with a default of 3; only the value 2
                // changes anything, by hiding the middle button, and any other value keeps all
                // three visible.
                Integer tabNum = attrValues.getInteger(3, 3);
                if (tabNum == 2) {
                    // 屏蔽中间的tab
                    middleTab.setVisibility(View.GONE);
                }
                String leftText = attrValues.getString(0);
                String middleText = attrValues.getString(1);
                String rightText = attrValues.getString(2);
                // Indices 0 to 2 give the left, middle and right labels; an absent attribute
                // returns null, and the layout's own text is kept.
                if (leftText != null) {
                    leftTab.setText(leftText);
                }
                if (middleText != null) {
                    middleTab.setText(middleText);
                }
                if (rightText != null) {
                    rightTab.setText(rightText);
                }
                attrValues.recycle();
            }
        }
    }
    
    private void initTabs() {
        selectTab(R.id.leftTab);
        leftTab.setOnClickListener(this);
        middleTab.setOnClickListener(this);
        rightTab.setOnClickListener(this);
    }
    
    /**
     * Selects the given tab before attaching the click listeners, so the callback can fire before
     * clicks are wired up.
     */
    public void initTabs(int selectTabId) {
        selectTab(selectTabId);
        leftTab.setOnClickListener(this);
        middleTab.setOnClickListener(this);
        rightTab.setOnClickListener(this);
    }
    
    public void selectTab(int tabId) {
        switch(tabId) {
            case R.id.leftTab:
                setDown(leftTab);
                setUp(middleTab);
                setUp(rightTab);
                break;
            case R.id.middleTab:
                setDown(middleTab);
                setUp(leftTab);
                setUp(rightTab);
                break;
            case R.id.rightTab:
                setDown(rightTab);
                setUp(leftTab);
                setUp(middleTab);
                break;
            default:
                break;
        }
        // Reached for every id, including one that matches no tab; in that case no button changes,
        // but the callback still receives the id.
        if (callback != null) {
            callback.getTabId(tabId);
        }
    }
    
    /**
     * Looks up the label TextView inside the button by id, so the button's layout must contain
     * imagebuttonText; a selected tab gets white text, and setUp gives unselected tabs grey text.
     */
    private void setDown(ImageButton ib) {
        TextView tv = (TextView)ib.findViewById(R.id.imagebuttonText);
        tv.setTextColor(Color.rgb(255, 255, 255));
        ib.select(true);
    }
    
    private void setUp(ImageButton ib) {
        TextView tv = (TextView)ib.findViewById(R.id.imagebuttonText);
        tv.setTextColor(Color.rgb(99, 99, 99));
        ib.select(false);
    }

    @Override
    public void onClick(View v) {
        selectTab(v.getId());
    }

    public void setCallback(TabWidgetCallback callback) {
        this.callback = callback;
    }
}
