/*
 * Tip view for the shake screen. It inflates shake_tip into itself and shows one of two children:
 * a plain tip when there is no text, or a text panel when setContent gets a non-blank string.
 * setContent is the only method that switches between them, and it records the choice in
 * isContent.
 */
package com.qq.buy.shaketree;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

public class ShakeTip extends RelativeLayout {

    /**
     * 提示语,有内容的情况
     */
    RelativeLayout shakeTipsWithContent;
    /**
     * 提示语,无内容的情况
     */
    View shakeTipsWithoutContent;

    /**
     * 用户中奖后的提示内容
     */
    TextView shakeTipsWithContentTv;

    /**
     * True only after setContent has received non-blank text.
     */
    boolean isContent = false;

    int screenWidth;

    public ShakeTip(Context context) {
        super(context);
        init();
    }

    public ShakeTip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.shake_tip, this);

        shakeTipsWithoutContent = findViewById(R.id.shakeTipsWithoutContent);
        shakeTipsWithContent = (RelativeLayout) findViewById(R.id.shakeTipsWithContent);

        shakeTipsWithContentTv = (TextView) findViewById(R.id.shakeTipsWithContentTv);

        // The cast requires the view to be created with an Activity context; any other Context
        // type throws ClassCastException.
        screenWidth = Util.getScreenWidth(((Activity) getContext()).getWindowManager());
    }

    public void setContent(String content) {

        if (StringUtils.isBlank(content)) {
            isContent = false;
            shakeTipsWithContent.setVisibility(View.GONE);
            shakeTipsWithoutContent.setVisibility(View.VISIBLE);
        } else {
            isContent = true;
            shakeTipsWithContent.setVisibility(View.VISIBLE);
            shakeTipsWithoutContent.setVisibility(View.GONE);
            shakeTipsWithContentTv.setText(content);
        }
        this.invalidate();
    }

    /**
     * Adds nothing to RelativeLayout's own measuring.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
