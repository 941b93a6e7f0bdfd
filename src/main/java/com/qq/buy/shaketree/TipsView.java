/*
 * A RelativeLayout that ignores the sizes its parent offers and measures itself from the screen
 * width instead: its width is three quarters of the screen width and its height is the screen
 * width times a scale taken from the layout attribute, while the parent's measure modes are kept.
 */
package com.qq.buy.shaketree;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.qq.buy.R;
import com.qq.buy.util.Util;

public class TipsView extends RelativeLayout {
    
	float scale=1.0f;
	int screenWidth;

	public TipsView(Context context) {
		super(context);
		init(context, null);
	}
	
	public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context,AttributeSet attrs) {
    	// The context is cast to Activity, so this view must be created with an Activity context
    	// or the cast throws.
    	screenWidth = Util.getScreenWidth(((Activity) getContext()).getWindowManager());
    	if (attrs != null) {
            TypedArray attrValues = context.obtainStyledAttributes(attrs, R.styleable.TipsView);
            if (attrValues != null) {
           	 // Index 0 is the first attribute of the TipsView styleable; when the attribute is
           	 // absent, the scale stays 1.0.
           	 scale = attrValues.getFloat(0, 1.0f);
           	 attrValues.recycle();
            }
    	}         
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 720-pixel screen with scale 0.5 gives a height of 360 and a width of 540.
        int parentHeight = (int)(screenWidth * scale);
        int measureSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.getMode(heightMeasureSpec));
        heightMeasureSpec=measureSpec;
        parentHeight = screenWidth * 3 / 4;
        measureSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.getMode(widthMeasureSpec));
        widthMeasureSpec=measureSpec;
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }
    
}
