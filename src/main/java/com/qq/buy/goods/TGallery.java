/*
 * A Gallery subclass that adds no behaviour; both constructors pass straight to Gallery.
 */
package com.qq.buy.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 商品详情页的图片浏览。
 */
public class TGallery extends Gallery {

	public TGallery(Context context) {
		super(context);
	}

	public TGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
