/*
 * A gift icon on the tree, measured square at one sixth of the screen width and drawn from the
 * asset tree/gift<id>.png or its "_ho" variant. dropDown makes it fall with a bounce by a distance
 * read from its tags and then gives it a glow background. swing plays a swing animation after a
 * random delay. The context must be an Activity, since init casts it to read the screen width.
 */
package com.qq.buy.shaketree;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qq.buy.R;
import com.qq.buy.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class GiftView extends RelativeLayout {

	private ImageView giftIV;

	private int screenWidth;

	/**
	 * Fall distance in pixels, read from the tag stored under R.id.giftIV.
	 */
	int dis = 0;
	private int mImgId;

	public GiftView(Context context) {
		super(context);
		init(context);
	}

	public void setImage(int imgId) {
		mImgId = imgId;
		// Example: setImage(3) loads tree/gift3.png.
		setImage("" + mImgId);
	}

	private void init(Context context) {
		screenWidth = Util.getScreenWidth(((Activity) getContext())
				.getWindowManager());
		LayoutInflater.from(context).inflate(R.layout.gift_view, this);

		giftIV = (ImageView) findViewById(R.id.giftIV);
	}

	public void dropDown() {
		noBlur();
		try {
			// A missing or non-numeric tag ends the method before any animation starts.
			dis = Integer.parseInt(getTag(R.id.giftIV).toString());
		} catch (Exception e) {
			return;
		}
		// A distance of 0 with a plain tag containing "0" falls three quarters of the screen
		// width, e.g. 810 pixels on a 1080-pixel screen.
		if (dis == 0 && getTag().toString().contains("0")) {
			dis = screenWidth * 3 / 4;
		}

		TranslateAnimation transAn = new TranslateAnimation(0, 0, 0, dis);

		transAn.setInterpolator(new BounceInterpolator());
		// Keeps the view at its dropped position after the animation ends.
		transAn.setFillAfter(true);
		transAn.setDuration(1000);
		startAnimation(transAn);

		transAn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				glow();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

		});

	}

	public void blurHo() {
		setImage(mImgId + "_ho");
	}

	public void noBlur() {
		setImage("" + mImgId);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both sides become screenWidth / 6, e.g. 180 on a 1080-pixel screen, while the parent's
		// measure modes are kept.
		int bmSize = (screenWidth / 6);

		int hms = MeasureSpec.makeMeasureSpec(bmSize,
				MeasureSpec.getMode(heightMeasureSpec));
		int wms = MeasureSpec.makeMeasureSpec(bmSize,
				MeasureSpec.getMode(widthMeasureSpec));
		super.onMeasure(wms, hms);
	}

	public void glow() {
		setBackgroundResource(R.drawable.glow);
	}

	public void unGlow() {
		setBackgroundResource(0);
	}

	/**
	 * A missing asset is only logged and the previous image stays shown.
	 */
	private void setImage(String gift) {
		InputStream is = null;
		try {
			is = getContext().getAssets().open("tree/gift" + gift + ".png");
			giftIV.setImageDrawable(Drawable.createFromStream(is, ""));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

	}

	public void swing() {
		Animation shake = AnimationUtils.loadAnimation(getContext(),
				R.anim.swing);
		// A random offset of 0 to 499 ms makes several gifts swing out of step.
		shake.setStartOffset(new Random().nextInt(500));
		this.startAnimation(shake);
	}
}
