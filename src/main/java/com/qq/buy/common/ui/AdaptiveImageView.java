package com.qq.buy.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width in the ratio of its image, so a full-width picture
 * keeps its shape. Without an image of known size it measures like an ImageView.
 */
public class AdaptiveImageView extends ImageView {

	public AdaptiveImageView(Context context) {
		super(context);
	}

	public AdaptiveImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
				|| MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
		setMeasuredDimension(width, height);
	}
}
