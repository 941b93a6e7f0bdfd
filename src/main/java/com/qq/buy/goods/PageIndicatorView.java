/*
 * Draws a centred row of totalPage dots of side dotSize, dotGap apart. The dot at currentPage uses
 * the selected look. onMeasure and onDraw both use the width formula totalPage × dotSize +
 * (totalPage − 1) × dotGap, so the dots fill the measured width exactly when the view gets that
 * width.
 */
package com.qq.buy.goods;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 图片页码指示：一排圆点，当前页高亮。
 * Draws the drawables given to setdrawableRes, or plain dots (white for the current page, grey
 * for the others) when none were given.
 */
public class PageIndicatorView extends View {
	private static final int SELECTED_COLOR = 0xffffffff;
	private static final int UNSELECTED_COLOR = 0xff999999;

	private int totalPage = 0;
	private int currentPage = 0;
	private Drawable selectedDrawable;
	private Drawable unselectedDrawable;
	private int dotSize;
	private int dotGap;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PageIndicatorView(Context context) {
		super(context);
		init();
	}

	public PageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		// At density 2 dots are 14 px with 12 px gaps.
		dotSize = (int) (7 * density);
		dotGap = (int) (6 * density);
	}

	/**
	 * 设置选中和未选中的圆点图片
	 */
	public void setdrawableRes(int selectedRes, int unselectedRes) {
		selectedDrawable = getResources().getDrawable(selectedRes);
		unselectedDrawable = getResources().getDrawable(unselectedRes);
		// The unselected drawable is drawn at the selected one's width; a drawable with no
		// intrinsic width keeps the density size.
		if (selectedDrawable.getIntrinsicWidth() > 0) {
			dotSize = selectedDrawable.getIntrinsicWidth();
		}
		// The measured size depends on dotSize, so a new layout pass is requested as well as a
		// redraw.
		requestLayout();
		invalidate();
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
		requestLayout();
		invalidate();
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		// The size does not change with the current page, so a redraw is enough.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For example, 3 pages with 14 px dots and 12 px gaps give 42 + 24 = 66 px plus padding; 0
		// pages give only the padding.
		int width = totalPage > 0 ? totalPage * dotSize + (totalPage - 1) * dotGap : 0;
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(dotSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (totalPage <= 0) {
			return;
		}
		int width = totalPage * dotSize + (totalPage - 1) * dotGap;
		int left = (getWidth() - width) / 2;
		int top = (getHeight() - dotSize) / 2;
		for (int i = 0; i < totalPage; i++) {
			int x = left + i * (dotSize + dotGap);
			// If currentPage is outside 0 to totalPage − 1, no dot is highlighted.
			boolean selected = i == currentPage;
			Drawable d = selected ? selectedDrawable : unselectedDrawable;
			if (d != null) {
				d.setBounds(x, top, x + dotSize, top + dotSize);
				d.draw(canvas);
			} else {
				paint.setColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
				// Plain-colour fallback: a circle filling the dot's square.
				canvas.drawCircle(x + dotSize / 2f, top + dotSize / 2f, dotSize / 2f, paint);
			}
		}
	}
}
