/*
 * Inflates the float_more layout into this LinearLayout and routes taps on its four entries
 * (rules, record, award explanation and share) to the matching FloatMoreCallback method.
 */
package com.qq.buy.shaketree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;

public class FloatMore extends LinearLayout implements View.OnClickListener {

	/**
	 * May be left unset; taps are then ignored because onClick checks it for null.
	 */
	private FloatMoreCallback callback;

	public void setCallback(FloatMoreCallback callback) {
		this.callback = callback;
	}

	public FloatMore(Context context) {
		super(context);
		init();
	}

	public FloatMore(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Both constructors call this, so the child views exist and use this view as their listener
	 * however the view is created.
	 */
	private void init() {

		LayoutInflater.from(getContext()).inflate(R.layout.float_more, this);

		TextView actRule = (TextView) findViewById(R.id.actRule);
		TextView actRecord = (TextView) findViewById(R.id.actRecord);
		TextView awardExplain = (TextView) findViewById(R.id.awardExplain);
		TextView actShare = (TextView) findViewById(R.id.actShare);

		actRule.setOnClickListener(this);
		actRecord.setOnClickListener(this);
		awardExplain.setOnClickListener(this);
		actShare.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the four entries are registered with this listener, and each one maps to exactly
		// one case.
		switch (v.getId()) {

			case R.id.actRule: {
				if (callback != null) {
					callback.rules();
				}
			}
				break;
			case R.id.actRecord: {
				if (callback != null) {
					callback.record();
				}
			}
				break;
			case R.id.awardExplain: {
				if (callback != null) {
					callback.explain();
				}
			}
				break;
			case R.id.actShare: {
				if (callback != null) {
					callback.share();
				}
			}
				break;
		}
	}
}
