package com.qq.buy.common.ui;

import android.view.View;

/**
 * Fills an item view of BannerDrawableAdapter from its drawable and tag.
 */
public interface BannerViewDecorator {
	/**
	 * Called on every getView, before and after the item's image has loaded.
	 * @param oldView the item view (new or recycled)
	 * @param material the item's drawable, tag and load state
	 */
	public void decorateView(View oldView, BannerDrawableInfo material);
}
