package com.qq.buy.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of dots, one per page, with the current page's dot in the selected drawable. Setters may
 * come before or after setListSize; each one redraws the dots already there.
 */
public class ListGuide extends LinearLayout {
	private int selectRes = 0;
	private int unselectRes = 0;
	private int itemWidth = LayoutParams.WRAP_CONTENT;
	private int itemHeight = LayoutParams.WRAP_CONTENT;
	private int marginLeft, marginTop, marginRight, marginBottom;
	private int listSize = 0;
	private int selectItem = 0;

	public ListGuide(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public ListGuide(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setDrawables(int selectRes, int unselectRes) {
		this.selectRes = selectRes;
		this.unselectRes = unselectRes;
		setSelectItem(selectItem);
	}

	/**
	 * Size of each dot in pixels.
	 */
	public void setItemSize(int width, int height) {
		this.itemWidth = width;
		this.itemHeight = height;
		setListSize(listSize);
	}

	/**
	 * Margins of each dot in pixels.
	 */
	public void setItemMargin(int left, int top, int right, int bottom) {
		marginLeft = left;
		marginTop = top;
		marginRight = right;
		marginBottom = bottom;
		setListSize(listSize);
	}

	/**
	 * Rebuilds the dots, one per page. The selection is kept when still in range, else it goes to
	 * the first dot.
	 */
	public void setListSize(int size) {
		listSize = size < 0 ? 0 : size;
		removeAllViews();
		for (int i = 0; i < listSize; i++) {
			ImageView dot = new ImageView(getContext());
			LayoutParams lp = new LayoutParams(itemWidth, itemHeight);
			lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
			dot.setLayoutParams(lp);
			addView(dot);
		}
		setSelectItem(selectItem < listSize ? selectItem : 0);
	}

	public void setSelectItem(int index) {
		selectItem = index;
		for (int i = 0; i < getChildCount(); i++) {
			int res = (i == index) ? selectRes : unselectRes;
			if (res != 0) {
				((ImageView) getChildAt(i)).setImageResource(res);
			}
		}
	}
}
