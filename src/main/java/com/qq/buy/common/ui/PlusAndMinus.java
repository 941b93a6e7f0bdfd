/*
 * Implements a quantity stepper. Every change, whether from the buttons, setMaxNum or
 * setMaxAndMinNum, goes through setNum. setNum clamps the value, redraws and notifies the callback
 * only when the value actually differs.
 */
package com.qq.buy.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;

/**
 * 购买数量选择：减号、数量、加号。
 * The quantity starts at 1 and stays within [min, max]; a max below min (e.g. 0 when sold out)
 * wins, so the quantity becomes max. The callback runs on every change of the quantity.
 */
public class PlusAndMinus extends LinearLayout {
	private int num = 1;
	private int minNum = 1;
	private int maxNum = Integer.MAX_VALUE;
	private View minusBtn;
	private View plusBtn;
	private TextView numText;
	private PlusAndMinusCallback callback;

	public PlusAndMinus(Context context) {
		super(context);
		init(context);
	}

	public PlusAndMinus(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.views_b_plus_and_minus, this);
		minusBtn = findViewById(R.id.plusAndMinusMinus);
		plusBtn = findViewById(R.id.plusAndMinusPlus);
		numText = (TextView) findViewById(R.id.plusAndMinusNum);
		minusBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps that cross a bound are clamped back by setNum, so a click at the limit
				// changes nothing and fires no callback.
				setNum(num - 1);
			}
		});
		plusBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNum(num + 1);
			}
		});
		// Shows the initial 1 directly, so no callback runs during construction.
		showNum();
	}

	/**
	 * 当前购买数量
	 */
	public int getText() {
		return num;
	}

	/**
	 * 设置最大数量，最小数量保持不变
	 */
	public void setMaxNum(int max) {
		maxNum = max;
		// Re-clamps the current quantity against the new bound, e.g. 5 becomes 3 after
		// setMaxNum(3), and the callback gets 3.
		setNum(num);
	}

	/**
	 * 设置最大数量和最小数量
	 */
	public void setMaxAndMinNum(int max, int min) {
		maxNum = max;
		minNum = min;
		setNum(num);
	}

	public void setCallback(PlusAndMinusCallback callback) {
		this.callback = callback;
	}

	private void setNum(int newNum) {
		// The upper bound is applied last, so it wins. With min 1 and max 0: max(n, 1) = 1, then
		// min(1, 0) = 0.
		newNum = Math.min(Math.max(newNum, minNum), maxNum);
		// The comparison must be made before num is overwritten.
		boolean changed = newNum != num;
		num = newNum;
		showNum();
		if (changed && callback != null) {
			callback.click(num);
		}
	}

	private void showNum() {
		numText.setText(String.valueOf(num));
		// Each button is disabled at its bound. When max is below min, both end up disabled.
		minusBtn.setEnabled(num > minNum);
		plusBtn.setEnabled(num < maxNum);
	}
}
