package com.qq.buy.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.buy.R;

/**
 * A button made of a label (id imagebuttonText) and an optional small image beside it
 * (setImgSrc), on a background that changes with its state. stateCount says how many of the state
 * images are used: 1 normal only, 2 also pressed, 3 also selected. select(boolean) sets the
 * selected state. In a layout, android:text gives the label and android:src the image.
 */
public class ImageButton extends LinearLayout {
	private static final int[] ATTRS = { android.R.attr.src, android.R.attr.text };

	private TextView textView;
	private ImageView imageView;
	private int stateCount = 1;
	private int imageResId = 0;
	private int downImageResId = 0;
	private int selectImageResId = 0;

	public ImageButton(Context context) {
		super(context);
		init(context, null);
	}

	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		setClickable(true);

		textView = new TextView(context);
		textView.setId(R.id.imagebuttonText);
		textView.setSingleLine(true);
		addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		imageView = new ImageView(context);
		imageView.setVisibility(View.GONE);
		LayoutParams imgLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imgLp.leftMargin = (int) (3 * getResources().getDisplayMetrics().density);
		addView(imageView, imgLp);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
			int src = a.getResourceId(0, 0);
			CharSequence text = a.getText(1);
			a.recycle();
			if (src != 0) {
				setImgSrc(src);
			}
			if (text != null) {
				textView.setText(text);
			}
		}
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public String getText() {
		return textView.getText().toString();
	}

	/**
	 * The small image beside the label.
	 */
	public void setImgSrc(int resId) {
		imageView.setImageResource(resId);
		imageView.setVisibility(View.VISIBLE);
	}

	public void setStateCount(int stateCount) {
		this.stateCount = stateCount;
		updateBackground();
	}

	public void setImageResId(int resId) {
		this.imageResId = resId;
		updateBackground();
	}

	public void setDownImageResId(int resId) {
		this.downImageResId = resId;
		updateBackground();
	}

	public void setSelectImageResId(int resId) {
		this.selectImageResId = resId;
		updateBackground();
	}

	public void select(boolean selected) {
		setSelected(selected);
	}

	private void updateBackground() {
		if (imageResId == 0) {
			return;
		}
		StateListDrawable bg = new StateListDrawable();
		if (stateCount >= 3 && selectImageResId != 0) {
			bg.addState(new int[] { android.R.attr.state_selected },
					getResources().getDrawable(selectImageResId));
		}
		if (stateCount >= 2 && downImageResId != 0) {
			bg.addState(new int[] { android.R.attr.state_pressed },
					getResources().getDrawable(downImageResId));
		}
		bg.addState(new int[] {}, getResources().getDrawable(imageResId));
		// A nine-patch background would replace the padding, so the padding set before is put back.
		int l = getPaddingLeft(), t = getPaddingTop(), r = getPaddingRight(), b = getPaddingBottom();
		setBackgroundDrawable(bg);
		setPadding(l, t, r, b);
	}
}
