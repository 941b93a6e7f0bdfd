/*
 * A Gallery subclass that adds no behaviour; both constructors pass straight to Gallery.
 */
package com.qq.buy.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 全屏大图浏览。
 */
public class LargeGallery extends Gallery {

	public LargeGallery(Context context) {
		super(context);
	}

	public LargeGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
