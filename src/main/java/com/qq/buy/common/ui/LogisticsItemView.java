/*
 * Builds one record row of a logistics trace by inflating a layout into this vertical
 * LinearLayout. The AttributeSet constructor leaves both texts empty. The string constructors fill
 * in the time and text, and colour both green when isNewest is set.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;

/**
 * 一条物流记录：物流信息在上，时间在下。The newest record is drawn in green.
 */
public class LogisticsItemView extends LinearLayout {
	private static final int NEWEST_COLOR = 0xff339900;

	private TextView timeText;
	private TextView infoText;

	public LogisticsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LogisticsItemView(Context context, String time, String text) {
		this(context, time, text, false);
	}

	public LogisticsItemView(Context context, String time, String text, boolean isNewest) {
		super(context);
		init(context);
		timeText.setText(time);
		infoText.setText(text);
		if (isNewest) {
			timeText.setTextColor(NEWEST_COLOR);
			infoText.setTextColor(NEWEST_COLOR);
		}
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		// Inflating with this as the root attaches the children here, so the findViewById calls
		// must come after it.
		LayoutInflater.from(context).inflate(R.layout.views_b_logistics_item, this);
		timeText = (TextView) findViewById(R.id.logisticsItemTime);
		infoText = (TextView) findViewById(R.id.logisticsItemText);
	}
}
