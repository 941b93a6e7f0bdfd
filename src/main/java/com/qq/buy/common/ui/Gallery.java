package com.qq.buy.common.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's Gallery, used from layouts by its full name (the discount tabs and item gallery).
 */
public class Gallery extends android.widget.Gallery {

	public Gallery(Context context) {
		super(context);
	}

	public Gallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Gallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
