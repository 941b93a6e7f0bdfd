/*
 * Sets the pager's height from its width: a quarter of the width left after 86.67 dp of margin,
 * plus 60 dp for the label. The height spec reuses the width spec's mode, so every page is one
 * icon row tall.
 */
package com.qq.buy.main;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.qq.buy.util.Util;

/**
 * 首页活动容器
 *
 */
public class MainOperationViewPager extends ViewPager {

	public MainOperationViewPager(Context context) {
		super(context);
	}

	public MainOperationViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		// 余留边距86.67
		int itemWidth = (parentWidth - Util.dip2px(this.getContext(), 86.67f)) / 4;
		int itemHeight = itemWidth + Util.dip2px(this.getContext(), 60);
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
        		itemHeight, View.MeasureSpec.getMode(widthMeasureSpec)));
	}
	

}
