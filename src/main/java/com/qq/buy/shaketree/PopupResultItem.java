/*
 * One row in the prize list. setData fills in the name, subtitle and points text and starts
 * downloading the icon, which appears with rounded corners when it arrives. close recycles the
 * downloaded bitmap and cancels a download that is still running; GiftPopUp calls it before
 * dropping the rows.
 */
package com.qq.buy.shaketree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.Util;

public class PopupResultItem extends RelativeLayout {

	private TextView giftNameTv;
	private TextView giftSubNameTv;
	private TextView giftAccountTv;
	private ImageView giftIconIv;
	/**
	 * Holds the full downloaded bitmap, not the rounded copy on screen, so close recycles the
	 * original.
	 */
	private Bitmap bm;
	private ImageLoader imgLoader;
	public PopupResultItem(Context context) {
		super(context);
		init();
	}

	public PopupResultItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.popup_result_item,
				this);
		giftNameTv = (TextView) findViewById(R.id.giftName);
		giftSubNameTv = (TextView) findViewById(R.id.giftSubName);
		giftAccountTv = (TextView) findViewById(R.id.giftGrade);
		giftIconIv = (ImageView) findViewById(R.id.giftIconIV);
	}

	public void setData(PopupResultVo vo) {
		// A second setData while the first icon is still loading cancels the earlier request and
		// starts a new one.
		if (imgLoader != null && imgLoader.getStatus() != AsyncTask.Status.FINISHED) {
			imgLoader.cancel(true);
		}
		imgLoader = new ImageLoader();
		imgLoader.execute(vo.imgUrl);
		giftNameTv.setText(vo.name);
		giftSubNameTv.setText(vo.subName);
		// Type 5 hides the points line; any other type shows it, e.g. per 20 becomes "+20".
		if (vo.type == 5) {
			giftAccountTv.setVisibility(View.GONE);
		} else {
			giftAccountTv.setVisibility(View.VISIBLE);
			giftAccountTv.setText("+" + vo.per);
		}

	}

	/**
	 * A task cancelled here does not run onPostExecute, so no bitmap is set on the row afterwards.
	 */
	public void close() {
		if (null != bm && !bm.isRecycled()) {
			bm.recycle();
		}
		if (imgLoader != null && imgLoader.getStatus() != AsyncTask.Status.FINISHED) {
			imgLoader.cancel(true);
		}
	}

	class ImageLoader extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... param) {
			String url = param[0];
			return HttpUtils.getImage(url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				bm = result;
				BitmapDrawable drawable = new BitmapDrawable(result);
				// Shows a new rounded bitmap made with a corner value of 6.
				Bitmap round = Util.toRoundCorner(drawable, 6);
				giftIconIv.setImageBitmap(round);
			}
			super.onPostExecute(result);
		}

	}
}
