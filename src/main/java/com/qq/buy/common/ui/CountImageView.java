/*
 * Draws the cart icon and then, on top, a badge for the count. The count is a copy of the static
 * CartCounter.count taken in refreshCart, which runs once at construction. onDraw reads only that
 * copy, so a later change to CartCounter shows only after refreshCart is called again. swing only
 * plays an animation and does not touch the count.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.qq.buy.R;
import com.qq.buy.util.CartCounter;

/**
 * 购物车图标上的数量角标. Draws its image, and over its top-right corner a red dot with the number
 * of items in the cart, taken from CartCounter.count at the last refreshCart. No dot at 0.
 */
public class CountImageView extends ImageView {
	private int count = 0;
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CountImageView(Context context) {
		super(context);
		init();
	}

	public CountImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		circlePaint.setColor(Color.RED);
		textPaint.setColor(Color.WHITE);
		// Text size is 10dp in pixels, e.g. 20px at density 2. The badge radius below is derived
		// from it.
		textPaint.setTextSize(10 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		refreshCart();
	}

	/**
	 * 刷新购物车数量
	 */
	public void refreshCart() {
		count = CartCounter.count;
		invalidate();
	}

	/**
	 * 数量变化时摇摆一下
	 */
	public void swing() {
		startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.swing));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (count <= 0) {
			return;
		}
		// Counts above 99 collapse to "99+" so the badge stays small.
		String text = count > 99 ? "99+" : String.valueOf(count);
		// The radius is the larger of 0.8 × text size and half the text width plus 2px. At text
		// size 20 the floor is 16; if "99+" measured 40px, the radius would be max(16, 22) = 22.
		float radius = Math.max(textPaint.getTextSize() * 0.8f, textPaint.measureText(text) / 2 + 2);
		// Placing the centre one radius in from the right and top makes the circle touch both
		// edges.
		float cx = getWidth() - radius;
		float cy = radius;
		canvas.drawCircle(cx, cy, radius, circlePaint);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// ascent is negative and descent positive, so subtracting their mean moves the baseline
		// down until the glyphs are centred on cy.
		canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
	}
}
