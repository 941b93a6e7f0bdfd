package com.qq.buy.common.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A row of two package slots. It is the same two-slot view as GiftView, so it only reuses it.
 */
public class PackageView extends GiftView {

	public PackageView(Context context) {
		super(context);
	}

	public PackageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
