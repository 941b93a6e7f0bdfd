package com.qq.buy.common.ui;

import android.graphics.drawable.Drawable;

/**
 * One item of BannerDrawableAdapter: its drawable (null until loaded), its tag, and updateState,
 * which is 1 while the item's image is still being loaded and 0 otherwise.
 */
public class BannerDrawableInfo {
	public int updateState = 0;
	Drawable drawable;
	Object tag;

	public BannerDrawableInfo(Drawable drawable, Object tag) {
		this.drawable = drawable;
		this.tag = tag;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public Object getTag() {
		return tag;
	}
}
