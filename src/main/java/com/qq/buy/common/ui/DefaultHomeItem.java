package com.qq.buy.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qq.buy.R;

/**
 * 首页默认项: the placeholder row shown in place of a HomeItem before the home data is loaded. It
 * holds only HomeItem's default icon.
 */
public class DefaultHomeItem extends LinearLayout {

	public DefaultHomeItem(Context context) {
		super(context);
		init(context);
	}

	public DefaultHomeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		setPadding(padding, 0, padding, 0);
		ImageView icon = new ImageView(context);
		icon.setImageResource(R.drawable.icon_al);
		addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
}
